package widget.sdk.physics.core.spring;

import android.content.Context;

import com.vivo.springkit.rebound.SpringConfig;

import java.lang.ref.WeakReference;

/**
 * State of one damped spring of unit mass (a = tension * (end - x) - friction * v, px and px/s).
 * com.evmerel.widget.common.view.ReboundOverScroller integrates it in place, in 1 ms Runge-Kutta
 * steps of at most {@link #MAX_DELTA_TIME} seconds per frame.
 */
public class Spring {
    public static double MAX_DELTA_TIME = 0.064d;

    public static class PhysicsState {
        public double position;
        public double velocity;
    }

    public final PhysicsState currentState = new PhysicsState();
    public final PhysicsState previousState = new PhysicsState();
    public final PhysicsState tempState = new PhysicsState();
    public SpringConfig springConfig = new SpringConfig(0.0d, 0.0d);
    public double startValue;
    public double endValue;
    public double timeAccumulator;
    public double displacementThreshold = 0.005d;
    public double velocityThreshold = 0.005d;
    public boolean wasAtRest = true;
    public boolean overshootClampingEnabled;
    /** true: a spring with tension comes to rest on its end value; false: the end value moves to where it rests. */
    public boolean crossingStandard;
    public WeakReference<Context> contextReference;

    public boolean isAtRest() {
        return Math.abs(currentState.velocity) <= velocityThreshold
                && (Math.abs(endValue - currentState.position) <= displacementThreshold
                || springConfig.tension == 0.0d);
    }

    public void setAtRest() {
        endValue = currentState.position;
        tempState.position = endValue;
        currentState.velocity = 0.0d;
    }

    public void setVelocity(double velocity) {
        currentState.velocity = velocity;
    }

    public void setCurrentValue(double value) {
        startValue = value;
        currentState.position = value;
    }

    public void setSpringConfig(SpringConfig config) {
        springConfig = config;
    }

    public void setEndValue(double value) {
        startValue = currentState.position;
        endValue = value;
    }
}
