package ripr.core;

/**
 * A frame holds the reference turned by theta about the image centre c and moved by (dx, dy):
 * frame(R(theta)(p - c) + c + (dx, dy)) = reference(p).
 */
public final class Transform {
    public final double dx;
    public final double dy;
    public final double theta;

    /**
     * theta is in radians; estimation takes it from atan2 of the warp.
     */
    public Transform(double dx, double dy, double theta) {
        this.dx = dx;
        this.dy = dy;
        this.theta = theta;
    }
}
