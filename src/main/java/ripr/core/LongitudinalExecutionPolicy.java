package ripr.core;

/**
 * How an estimation runs; workers is the number of threads its frames run on.
 */
public record LongitudinalExecutionPolicy(int workers, boolean useOpenCl, boolean singleThreadedOpenCv,
        int registrationWorkers, int referenceWorkers, int warpWorkers, boolean ordered, boolean preview) {
}
