/*
 * Copies every stack frame into a float plane, negated for brightfield so dark specimens register
 * as bright, and sums each plane to pick the brightest and dimmest frames. On the foreground route
 * each plane's background is flattened in place before any registration. Every frame is then
 * aligned to the brightest plane on a pool of policy.workers threads: phase correlation gives a
 * starting shift and ECC refines it to a Euclidean warp, which is re-expressed about the image
 * centre. The result carries either jump analysis of consecutive transforms or per-frame
 * foreground counts, depending on the route.
 */
package ripr.core;

import static org.bytedeco.opencv.global.opencv_core.CV_32F;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.global.opencv_video;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point2d;
import org.bytedeco.opencv.opencv_core.TermCriteria;

import ripr.api.ImageType;
import ripr.api.MotionType;

/**
 * Estimates one rigid transform a frame against the brightest frame, by the declared route.
 */
public final class LongitudinalVideoRouting {

    /** The declared route, with its review label. */
    public enum Route {
        LONGITUDINAL_REFERENCE("Longitudinal reference"),
        BIOLOGICAL_FOREGROUND("Biological foreground");

        final String label;

        Route(String label) {
            this.label = label;
        }
    }

    /** Reference frames and jumps of the longitudinal route, all 0-based. */
    public static final class Longitudinal {
        public final String route;
        public final int bright;
        public final int dim;
        public final int endpoint;
        public final int[] persistentJumps;
        public final int[] rigidJumps;
        public final double[] confidence;

        Longitudinal(Transform[] transforms, int bright, int dim, double[] confidence) {
            // One extra slot lets jump[k + 1] read false for the last frame, so a jump there
            // counts as persistent.
            final boolean[] jump = new boolean[transforms.length + 1];
            final boolean[] turn = new boolean[transforms.length];
            for (int k = 1; k < transforms.length; k++) {
                // A turn is a theta change above 0.01 rad between neighbours; a jump is a turn or
                // a shift change above 1 pixel.
                turn[k] = Math.abs(transforms[k].theta - transforms[k - 1].theta) > 0.01;
                jump[k] = turn[k] || Math.hypot(transforms[k].dx - transforms[k - 1].dx, transforms[k].dy - transforms[k - 1].dy) > 1;
            }
            // A jump is persistent when the next frame keeps the new pose; poses (0,0), (0,0),
            // (5,-3), (2.5,3.5), (2.5,3.5) give jumps at 2 and 3 but only 3 is persistent.
            this.persistentJumps = IntStream.range(1, transforms.length).filter(k -> jump[k] && !jump[k + 1]).toArray();
            this.rigidJumps = IntStream.range(1, transforms.length).filter(k -> turn[k]).toArray();
            // The endpoint is the last persistent jump, or -1 when there is none.
            this.endpoint = persistentJumps.length == 0 ? -1 : persistentJumps[persistentJumps.length - 1];
            this.route = persistentJumps.length == 0 ? "stable_reference" : "jump_segments";
            this.bright = bright;
            this.dim = dim;
            this.confidence = confidence;
        }
    }

    /** The foreground pixel count of each frame. */
    public static final class Biological {
        public final int[] support;

        Biological(int[] support) {
            this.support = support;
        }
    }

    /** The executed recipe and its transforms. */
    public static final class Result {
        public Transform[] transforms;
        public String recipeId;
        public String reviewLabel;
        public ImageType imageType;
        public Route route;
        public double estimationSeconds;
        public Longitudinal longitudinal;
        public Biological biological;
    }

    public static Result estimate(ImagePlus image, Route route, ImageType imageType, MotionType motionType,
            LongitudinalExecutionPolicy policy) throws Exception {
        final long start = System.nanoTime();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int frames = image.getStackSize();
        final float[][] planes = new float[frames][width * height];
        final double[] sums = new double[frames];
        final int[] support = new int[frames];
        int bright = 0;
        int dim = 0;
        for (int k = 0; k < frames; k++) {
            // ImageJ stack slices are numbered from 1.
            final ImageProcessor frame = image.getStack().getProcessor(k + 1);
            for (int i = 0; i < planes[k].length; i++) {
                planes[k][i] = imageType == ImageType.BRIGHTFIELD ? -frame.getf(i) : frame.getf(i);
                sums[k] += planes[k][i];
            }
            // Strict comparisons keep the earliest frame on ties; both start at frame 0.
            if (sums[k] > sums[bright]) bright = k;
            if (sums[k] < sums[dim]) dim = k;
            // The sum is taken before flattening, so bright and dim come from raw planes while
            // registration uses the flattened ones.
            if (route == Route.BIOLOGICAL_FOREGROUND) support[k] = flatten(planes[k], width, height);
        }

        final Transform[] transforms = new Transform[frames];
        final double[] confidence = new double[frames];
        final Mat reference = new Mat(height, width, CV_32F, new FloatPointer(planes[bright]));
        final double cx = (width - 1) / 2.0;
        final double cy = (height - 1) / 2.0;
        // Running the parallel stream inside this pool confines it to policy.workers threads;
        // get() waits for every frame and rethrows a failure as an ExecutionException.
        final ForkJoinPool pool = new ForkJoinPool(policy.workers());
        try {
            pool.submit(() -> IntStream.range(0, frames).parallel().forEach(k -> {
                final Mat frame = new Mat(height, width, CV_32F, new FloatPointer(planes[k]));
                // The phase-correlation shift seeds a 2 x 3 warp with no rotation.
                final Point2d shift = opencv_imgproc.phaseCorrelate(reference, frame);
                final FloatPointer warp = new FloatPointer(1, 0, (float) shift.x(), 0, 1, (float) shift.y());
                try {
                    // ECC refines the warp in place through the Mat over warp and returns its
                    // correlation coefficient, stopping after 100 iterations or a change below
                    // 1e-6.
                    confidence[k] = opencv_video.findTransformECC(reference, frame, new Mat(2, 3, CV_32F, warp),
                            opencv_video.MOTION_EUCLIDEAN, new TermCriteria(TermCriteria.COUNT + TermCriteria.EPS, 100, 1e-6), new Mat());
                } catch (RuntimeException noConvergence) {
                    // When ECC throws, the frame keeps the phase-correlation shift with theta 0
                    // and its confidence stays 0.
                    transforms[k] = new Transform(shift.x(), shift.y(), 0);
                    return;
                }
                // ECC maps p to A p + t about the origin; rewriting as A(p - c) + c + d gives d =
                // t + A c - c, so a pure turn about the centre yields dx = dy = 0.
                transforms[k] = new Transform(warp.get(2) - cx + warp.get(0) * cx + warp.get(1) * cy,
                        warp.get(5) - cy + warp.get(3) * cx + warp.get(4) * cy, Math.atan2(warp.get(3), warp.get(0)));
            })).get();
        } finally {
            pool.shutdown();
        }

        final Result result = new Result();
        result.transforms = transforms;
        // For example longitudinal_reference.fluorescence.intermittent_jumps.
        result.recipeId = (route + "." + imageType + "." + motionType).toLowerCase();
        // For example "Longitudinal reference, fluorescence, intermittent jumps".
        result.reviewLabel = route.label + (", " + imageType + ", " + motionType).toLowerCase().replace('_', ' ');
        result.imageType = imageType;
        result.route = route;
        if (route == Route.BIOLOGICAL_FOREGROUND) result.biological = new Biological(support);
        else result.longitudinal = new Longitudinal(transforms, bright, dim, confidence);
        // The timing covers reading, flattening and registration.
        result.estimationSeconds = (System.nanoTime() - start) / 1e9;
        return result;
    }

    /** Flattens the background to the frame's 8-bit auto threshold; returns the foreground pixel count. */
    private static int flatten(float[] plane, int width, int height) {
        final FloatProcessor processor = new FloatProcessor(width, height, plane);
        // Scaling maps the plane's min..max onto 0..255 so the 8-bit threshold applies to any
        // float range.
        final ByteProcessor bytes = processor.convertToByteProcessor(true);
        final int threshold = bytes.getAutoThreshold();
        // The threshold bin centre is mapped back to float values: min 0, max 255 and threshold
        // 100 give level 100.5.
        final float level = (float) (processor.getMin() + (threshold + 0.5) * (processor.getMax() - processor.getMin()) / 255);
        int count = 0;
        for (int i = 0; i < plane.length; i++) {
            // Pixels at or below the threshold are overwritten with the level, leaving a flat
            // background; the rest are counted.
            if (bytes.get(i) > threshold) count++;
            else plane[i] = level;
        }
        return count;
    }
}
