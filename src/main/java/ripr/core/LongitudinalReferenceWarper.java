/*
 * Resamples one image plane through a rigid transform with bilinear weights and returns the result
 * as little-endian bytes of the plane's own pixel type. The element size is taken from the array's
 * runtime type and then drives both how source pixels are read and how output values are written.
 */
package ripr.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Moves each frame back onto its reference.
 */
public final class LongitudinalReferenceWarper {

    /** Samples the plane bilinearly at R(theta)(p - c) + c + (dx, dy), 0 outside; little-endian in its own type. */
    public static byte[] bilinear(Object plane, int width, int height, Transform transform) {
        // Only byte and short arrays are told apart; any other array is read as float[] with
        // 4-byte output.
        final int size = plane instanceof byte[] ? 1 : plane instanceof short[] ? 2 : 4;
        final ByteBuffer output = ByteBuffer.allocate(width * height * size).order(ByteOrder.LITTLE_ENDIAN);
        final double cx = (width - 1) / 2.0;
        final double cy = (height - 1) / 2.0;
        final double cos = Math.cos(transform.theta);
        final double sin = Math.sin(transform.theta);
        for (int p = 0; p < width * height; p++) {
            // Each output pixel p = (p % width, p / width) pulls from source point (sx, sy); with
            // theta 0 and shift (1, -1), output (0, 1) reads source (1, 0).
            final double sx = cos * (p % width - cx) - sin * (p / width - cy) + cx + transform.dx;
            final double sy = sin * (p % width - cx) + cos * (p / width - cy) + cy + transform.dy;
            final int x0 = (int) Math.floor(sx);
            final int y0 = (int) Math.floor(sy);
            double value = 0;
            for (int n = 0; n < 4; n++) {
                final int x = x0 + n % 2;
                final int y = y0 + n / 2;
                // Neighbours outside the plane add nothing, so edge pixels fade toward 0 rather
                // than being renormalised.
                if (x < 0 || y < 0 || x >= width || y >= height) continue;
                final int i = y * width + x;
                // Weights are 1 minus the distance on each axis; sx = 2.25 gives 0.75 to x = 2 and
                // 0.25 to x = 3.
                value += (1 - Math.abs(sx - x)) * (1 - Math.abs(sy - y)) * (size == 1 ? ((byte[]) plane)[i] & 0xff
                        : size == 2 ? ((short[]) plane)[i] & 0xffff : ((float[]) plane)[i]);
            }
            // Integer types are rounded and clamped to 0..255 or 0..65535; floats are stored
            // unrounded.
            if (size == 1) output.put((byte) Math.min(255, Math.max(0, Math.round(value))));
            else if (size == 2) output.putShort((short) Math.min(65535, Math.max(0, Math.round(value))));
            else output.putFloat((float) value);
        }
        return output.array();
    }
}
