package ripr.api;

/** The kind of motion a video is expected to hold. */
public enum MotionType {
    /**
     * The only value; its lowercased name ends every recipe id.
     */
    INTERMITTENT_JUMPS
}
