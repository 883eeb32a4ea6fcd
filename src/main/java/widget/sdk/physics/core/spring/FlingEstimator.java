package widget.sdk.physics.core.spring;

/**
 * Inputs and results of an exponential fling estimate, v(t) = startVelocity * e^(-friction * t),
 * filled in by com.evmerel.widget.common.view.ReboundOverScroller: duration in seconds until
 * endVelocity is reached, distance in px carrying the sign of the fling.
 */
public class FlingEstimator {
    public float endVelocity;
    public float startVelocity;
    public float friction;
    public float sign;
    public float duration;
    public float distance;
}
