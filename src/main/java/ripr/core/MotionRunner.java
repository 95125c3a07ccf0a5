/*
 * Reads a request.properties file named on the command line, then reads raw little-endian frames
 * from input.raw in the same directory. For action "warp", each plane is warped with its frame's
 * transform from transforms.csv and streamed to output.raw. For "estimate", the default, the
 * planes go into an ImageJ stack passed to LongitudinalVideoRouting.estimate, and the transforms
 * and recipe details are written to transforms.csv and result.properties. The CSV written by
 * estimate has the header line and dx, dy, theta columns that warp reads, so the two actions can
 * run one after the other on one directory.
 */
package ripr.core;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.bytedeco.opencv.global.opencv_core;

import ripr.api.ImageType;
import ripr.api.MotionType;

/**
 * One explicit file-based estimation or warping request.
 */
public final class MotionRunner {

    /** Reads one little-endian plane of the given native pixel type. */
    private static Object readPlane(InputStream stream, int pixels, String pixelType) throws IOException {
        // Bytes per sample: uint8 is 1, uint16 is 2 and float32 is 4. Any other name maps to 0 and
        // is rejected on the next line.
        final int size = pixelType.equals("uint8") ? 1 :
                pixelType.equals("uint16") ? 2 :
                pixelType.equals("float32") ? 4 : 0;
        if (size == 0) throw new IllegalArgumentException("Unsupported native pixel type: " + pixelType);

        // multiplyExact throws ArithmeticException instead of wrapping when the byte count exceeds
        // int range. readNBytes returns fewer bytes only at end of stream, which the next check
        // turns into EOFException. For example, a 512×512 uint16 plane needs 524288 bytes.
        final byte[] bytes = stream.readNBytes(Math.multiplyExact(pixels, size));
        if (bytes.length != pixels * size) throw new EOFException("Incomplete input plane");
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        // Single bytes need no reordering, so the raw array itself is the plane, and the buffer's
        // byte order only matters for 16- and 32-bit samples.
        if (size == 1) return bytes;
        if (size == 2) {
            // Java shorts are signed, so uint16 samples above 32767 hold negative values in this
            // array.
            short[] values = new short[pixels];
            buffer.asShortBuffer().get(values);
            return values;
        }

        float[] values = new float[pixels];
        buffer.asFloatBuffer().get(values);
        return values;
    }

    /**
     * Picks the ImageJ processor from the array type that readPlane returned. Anything that is not
     * byte[] or short[] is cast to float[], so only readPlane's three array types fit here.
     */
    private static void add(ImageStack stack, Object plane, int width, int height) {
        if (plane instanceof byte[]) stack.addSlice(new ByteProcessor(width, height, (byte[]) plane));
        else if (plane instanceof short[]) stack.addSlice(new ShortProcessor(width, height, (short[]) plane, null));
        else stack.addSlice(new FloatProcessor(width, height, (float[]) plane));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) throw new IllegalArgumentException("One request.properties file is required");

        Properties request = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            request.load(reader);
        }
        // Every data file is resolved against the folder holding the request file. The path is
        // made absolute first so that a bare file name still has a parent.
        final Path directory = Path.of(args[0]).toAbsolutePath().getParent();
        final int frames = Integer.parseInt(request.getProperty("frames"));
        final int width = Integer.parseInt(request.getProperty("width"));
        final int height = Integer.parseInt(request.getProperty("height"));
        // Overflow of width × height throws here rather than producing a negative or wrapped plane
        // size.
        final int pixels = Math.multiplyExact(width, height);
        final String pixelType = request.getProperty("dtype");
        // These checks run after parsing, so a missing key has already failed with a
        // NumberFormatException from parseInt(null).
        if (frames < 2 || width < 2 || height < 2) {
            throw new IllegalArgumentException("At least two two-dimensional frames are required");
        }

        final String action = request.getProperty("action", "estimate");
        if (action.equals("warp")) {
            final List<String> values = Files.readAllLines(directory.resolve("transforms.csv"));
            final int channels = Integer.parseInt(request.getProperty("channels"));
            // The CSV needs one header line plus one line per frame, so 10 frames need 11 lines.
            if (values.size() != frames + 1 || channels < 1) throw new IllegalArgumentException("Transform count differs from the input");
            try (InputStream input = new BufferedInputStream(Files.newInputStream(directory.resolve("input.raw")));
                 OutputStream output = new BufferedOutputStream(Files.newOutputStream(directory.resolve("output.raw")))) {
                // Input is frame-major: all channel planes of a frame follow one another, and each
                // of them gets that frame's transform.
                for (int frame = 0; frame < frames; frame++) {
                    // Line 0 is the CSV header.
                    final String[] fields = values.get(frame + 1).split(",");
                    // Column 0, the frame number, is not read, so the row position alone decides
                    // the frame. Columns 1 to 3 are dx, dy and theta in radians.
                    final Transform transform = new Transform(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]), Double.parseDouble(fields[3]));
                    if (!Double.isFinite(transform.dx) || !Double.isFinite(transform.dy) || !Double.isFinite(transform.theta)) {
                        throw new IllegalArgumentException("Non-finite transform");
                    }
                    for (int channel = 0; channel < channels; channel++) {
                        final Object plane = readPlane(input, pixels, pixelType);
                        // The warped bytes of each plane are written in input order, so output.raw
                        // keeps the same frame and channel layout.
                        output.write(LongitudinalReferenceWarper.bilinear(plane, width, height, transform));
                    }
                }
                // After exactly frames × channels planes, the input must be at end of stream, and
                // a single extra byte makes the request fail.
                if (input.read() != -1) throw new IllegalArgumentException("Unexpected additional input pixels");
            }
            return;
        }
        if (!action.equals("estimate")) throw new IllegalArgumentException("Unknown action");

        ImageStack stack = new ImageStack(width, height);
        try (InputStream input = new BufferedInputStream(Files.newInputStream(directory.resolve("input.raw")))) {
            // Estimation reads one plane per frame, so here the input holds a single channel.
            for (int frame = 0; frame < frames; frame++) add(stack, readPlane(input, pixels, pixelType), width, height);
            if (input.read() != -1) throw new IllegalArgumentException("Unexpected additional input pixels");
        }
        final ImagePlus image = new ImagePlus("Selected motion reference", stack);
        // The stack is declared as 1 channel, 1 slice and frames time points, making it a time
        // series.
        image.setDimensions(1, 1, frames);

        final int workerCount = Integer.parseInt(request.getProperty("workers", "16"));
        if (workerCount < 1 || workerCount > 16) throw new IllegalArgumentException("Workers must be in 1..16");
        // OpenCV's internal threading is set to one thread and OpenCL is turned off, so the worker
        // count given in the policy below is the only setting for parallel workers here.
        opencv_core.setNumThreads(1);
        opencv_core.setUseOpenCL(false);

        final ImageType imageType = ImageType.valueOf(request.getProperty("image_type"));
        final LongitudinalVideoRouting.Route route = LongitudinalVideoRouting.Route.valueOf(request.getProperty("route"));
        final LongitudinalExecutionPolicy policy = new LongitudinalExecutionPolicy(
                workerCount, false, true, workerCount, workerCount, workerCount, true, false);
        final LongitudinalVideoRouting.Result result;
        try {
            result = LongitudinalVideoRouting.estimate(image, route, imageType,
                MotionType.valueOf(request.getProperty("motion_type", "INTERMITTENT_JUMPS")), policy);
        } finally {
            // The image is closed in finally, so it is released even when estimation throws.
            image.close();
        }
        // Exactly one transform per frame is required, matching the rows written below and the
        // count that warp checks.
        if (result.transforms.length != frames) throw new IllegalStateException("Wrong transform count");

        try (PrintWriter output = new PrintWriter(Files.newBufferedWriter(directory.resolve("transforms.csv")))) {
            output.println("frame,dx,dy,theta_radians");
            for (int frame = 0; frame < frames; frame++) {
                final Transform transform = result.transforms[frame];
                if (!Double.isFinite(transform.dx) || !Double.isFinite(transform.dy) || !Double.isFinite(transform.theta)) {
                    throw new IllegalStateException("Non-finite transform");
                }
                // Frame numbers are written one-based. The values use Double.toString, whose text
                // parseDouble in the warp branch reads back to the same double.
                output.println((frame + 1) + "," + transform.dx + "," + transform.dy + "," + transform.theta);
            }
        }

        final Properties actual = new Properties();
        actual.setProperty("recipe_id", result.recipeId);
        actual.setProperty("recipe_label", result.reviewLabel);
        actual.setProperty("image_type", result.imageType.name());
        actual.setProperty("route", result.route.name());
        actual.setProperty("selection_source", "declared_recipe");
        actual.setProperty("estimation_seconds", Double.toString(result.estimationSeconds));
        // A result has either longitudinal or biological details. When longitudinal is null,
        // biological must be set, or requireNonNull throws before result.properties is written.
        if (result.longitudinal != null) {
            actual.setProperty("subtype", result.longitudinal.route);
            // Reference and jump frames are stored zero-based and are shifted by one here to match
            // the one-based CSV frame column.
            actual.setProperty("bright_reference_frame", Integer.toString(result.longitudinal.bright + 1));
            actual.setProperty("dim_reference_frame", Integer.toString(result.longitudinal.dim + 1));
            actual.setProperty("endpoint_jump_frame", Integer.toString(result.longitudinal.endpoint + 1));
            actual.setProperty("persistent_jump_frames", oneBased(result.longitudinal.persistentJumps));
            actual.setProperty("rigid_jump_frames", oneBased(result.longitudinal.rigidJumps));
            final List<Integer> weak = new ArrayList<>();
            // A frame counts as weak when its confidence is zero or negative. For example,
            // confidences [0.8, 0.0, -1.0] give "[2, 3]".
            for (int frame = 0; frame < frames; frame++) {
                if (result.longitudinal.confidence[frame] <= 0.0) weak.add(frame + 1);
            }
            actual.setProperty("weak_frames", weak.toString());
        } else {
            actual.setProperty("subtype", "biological_foreground_recommended");
            Objects.requireNonNull(result.biological);
            actual.setProperty("biological_engine_sha256",
                    "56dc20e6a4a6118c88d5c239214a465e6216616181df3de26c9ca84c5acb3d5d");
            actual.setProperty("support", Arrays.toString(result.biological.support));
        }
        try (Writer output = Files.newBufferedWriter(directory.resolve("result.properties"))) {
            actual.store(output, "Actual executed recipe");
        }
    }

    /**
     * Works on a clone so the caller's array is left unchanged. For example, [0, 4] becomes "[1,
     * 5]".
     */
    private static String oneBased(int[] values) {
        final int[] result = values.clone();
        for (int i = 0; i < result.length; i++) result[i]++;
        return Arrays.toString(result);
    }
}
