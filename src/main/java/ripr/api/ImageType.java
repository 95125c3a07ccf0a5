package ripr.api;

/** How the specimen appears in the frames. */
public enum ImageType {
    FLUORESCENCE,
    /**
     * Estimation negates these frames, so dark specimens weigh as bright ones.
     */
    BRIGHTFIELD
}
