/*
 * Estimates how long a damped spring animation from a start to an end position takes to settle, by
 * solving the mass-spring-damper equation in closed form. setup reads the display refresh rate
 * through the weak context reference to pick a frame interval, clamps stiffness and damping, and
 * stores the settle thresholds. It then builds one of three SpringSolution subclasses, chosen by
 * the sign of damping squared minus four times mass times stiffness. Each subclass is an inner
 * class that reads the estimator's fields and computes its duration in its constructor, so those
 * fields must be set first; callers read the result with solution.getDuration(). Hitting an
 * iteration limit gives -1.
 */
package app.spring;

import android.content.Context;
import android.os.SystemClock;

import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.WeakReference;

import com.vivo.springkit.rebound.SpringConfig;
import com.vivo.springkit.util.DisplayUtils;

/**
 * Holds the spring parameters and thresholds that the inner solution classes read; the defaults
 * (mass 1, stiffness 800, damping 15, frame interval 16) hold until setup replaces them.
 */
public final class SpringEstimator {
    /**
     * Base for a closed-form displacement x(t) from the end position. position and velocity also
     * cache their results in value and derivative. estimateDuration searches a sampled window for
     * where x enters the epsilon band, reading deltaTime and epsilon from the enclosing estimator.
     */
    public abstract class SpringSolution {
        public float derivative;
        public float duration;
        /**
         * Seventeen position samples at start + i * step for i from 0 to 16, written by
         * estimateDuration and read by findCrossing.
         */
        public float[] samples;
        public float value = 0.0F;

        // Interpolates the time at which the sampled curve crosses the given level.
        private float findCrossing(float level, float start, float end)
        {
            // Same step as estimateDuration, so sample i lies at start + i * step; a window of 0
            // to 0.8 with deltaTime 16 gives step 0.05 and the last sample at 0.8.
            float step = (end - start) / deltaTime;
            VivoLog.d("SpringEstimateUtils", "delta=" + step);
            // Direction is judged once from the velocity at the window midpoint and applied to
            // every sample pair.
            boolean increasing = velocity((end + start) / 2.0F) > 0.0F;
            int i = 1;
            while (i < 17)
            {
                float diff = samples[i] - samples[i - 1];
                float position;
                // A falling curve skips pairs while the sample is still above level, and a rising
                // curve skips them while it is still below.
                if (!increasing || samples[i] < level)
                {
                    if (increasing)
                    {
                        i++;
                        continue;
                    }
                    if (samples[i] > level)
                    {
                        i++;
                        continue;
                    }
                    // Falling curve: samples 0.6 and 0.4 at i-1 and i with level 0.5 give diff
                    // -0.2 and the time (i - 0.5) * step + start.
                    if (diff != 0.0F)
                        return (i - (samples[i] - level) / diff) * step + start;
                    // A flat pair cannot be interpolated, so the earlier sample's time is used.
                    position = i - 1;
                } else if (diff != 0.0F)
                {
                    // Rising curve: samples 0.4 and 0.6 with level 0.5 give 0.1 / 0.2 = 0.5,
                    // halfway between samples i-1 and i.
                    position = (level - samples[i - 1]) / diff + (i - 1);
                } else
                {
                    position = i - 1;
                }
                return position * step + start;
            }
            // No sample reached the level, so the whole window is kept.
            return end;
        }

        public abstract float getDuration();

        /**
         * Samples the window, locates a crossing of the epsilon band, shrinks the window towards
         * it, then refines with Newton steps on position. Returns start when no sampled pair
         * straddles +epsilon or -epsilon, and -1 after 999 Newton steps without |position| <=
         * epsilon.
         */
        public final float estimateDuration(float start, float end)
        {
            float step = (end - start) / deltaTime;
            for (int i = 0; i < 17; i++)
                samples[i] = position(i * step + start);

            boolean found = true;
            int k = 1;
            float iterations = 0.0F;
            float level;
            // Find the first sample interval where the curve enters the +/- epsilon band.
            while (true)
            {
                // Every pair was checked without a sign change, so there is nothing to refine.
                if (k >= 17)
                {
                    found = false;
                    level = 0.0F;
                    break;
                }
                float previous = samples[k - 1];
                level = epsilon;
                // A negative product means the two samples lie on opposite sides of +epsilon; the
                // next test does the same for -epsilon, so level keeps the sign of the edge that
                // was crossed.
                if ((samples[k] - level) * (previous - level) < 0.0F)
                    break;
                if ((samples[k] + level) * (samples[k - 1] + level) < 0.0F)
                {
                    level = -level;
                    break;
                }
                k++;
            }

            if (!found)
                return start;
            // Narrow the window by resampling while the crossing keeps moving earlier.
            while (true)
            {
                float crossing = findCrossing(level, start, end);
                float previousEnd = end;
                end = crossing;
                float magnitude = Math.abs(position(end));
                // Shrinking stops once the new end lies outside the band or moved earlier by less
                // than 0.0625; an end going from 2.0 to 1.95 stops it, since 0.05 is below 0.0625.
                if (!(magnitude < epsilon) || !(previousEnd - end >= 0.0625F))
                    break;
                float refinedStep = (end - start) / deltaTime;
                for (int i = 0; i < 17; i++)
                    samples[i] = position(i * refinedStep + start);
            }
            // Newton iterations towards the rest position.
            float current = position(end);
            float slope = velocity(end);
            // A zero slope can push end to an infinite or NaN value, which fails this test on
            // every pass, so the search ends at -1.
            while (!(Math.abs(current) <= epsilon))
            {
                float next = 1.0F + iterations;
                if (iterations >= 999.0F)
                {
                    iterations = next;
                    break;
                }
                end -= current / slope;
                current = position(end);
                slope = velocity(end);
                iterations = next;
            }
            return !(iterations <= 999.0F) ? -1.0F : end;
        }

        public abstract float position(float t);

        public abstract float velocity(float t);

        public SpringSolution()
        {
            samples = new float[17];
            duration = 0.0f;
            derivative = 0.0f;
        }
    }

    /**
     * Critical damping: x(t) = (constantA + constantB t) e^(rate t), with constantA the starting
     * displacement and constantB set by setup so that x'(0) equals the initial velocity.
     */
    final class CriticalDampingSolution extends SpringSolution
    {
        public float constantA;
        public float constantB;
        public float rate;

        public final float getDuration()
        {
            return duration;
        }

        public final float position(float t)
        {
            double linear = constantB * t + constantA;
            value = (float)(Math.pow(Math.E, rate * t) * linear);
            return value;
        }

        public final float velocity(float t)
        {
            float exp = (float)Math.pow(Math.E, rate * t);
            // Product rule: B e^(rt) + (A + Bt) r e^(rt).
            derivative = constantB * exp + (t * constantB + constantA) * rate * exp;
            return derivative;
        }

        public CriticalDampingSolution(float c1, float c2, float r)
        {
            super();
            VivoLog.d("SpringEstimateUtils", "Solution3 c1=" + c1 + " , c2=" + c2 + " , r=" + r);
            constantA = c1;
            constantB = c2;
            rate = r;
            // Zero of the second derivative e^(rt)(2Br + r^2(A + Bt)), where velocity reaches an
            // extremum; Newton starts here. A = 1, B = 20, r = -10 gives t = -(-4 + 1) / 20 =
            // 0.15.
            float t = -(c2 * 2.0F / r + c1) / c2;
            int i = 0;
            // A negative, infinite or NaN start, for instance from B = 0, falls back to t = 0.
            if (!(t < 0.0F) && !Float.isInfinite(t) && !Float.isNaN(t)) {
                float current = position(t);
                int halvings = 0;
                // While the start is already inside the band, t is halved towards zero so Newton
                // begins where |x| exceeds epsilon; after 1000 halvings the tiny t becomes the
                // duration.
                for (; SpringEstimator.lessThan(Math.abs(current), epsilon); current = position(t)) {
                    halvings++;
                    if (halvings > 999.0F)
                        break;
                    t = (t + 0.0F) / 2.0F;
                }
                if (halvings > 999.0F) {
                    duration = t;
                    return;
                }
            } else {
                t = 0.0F;
            }

            // Newton steps t -= x / x' until |x| <= epsilon; a step landing below zero or on NaN
            // or infinity sets duration 0, and more than 999 steps sets -1.
            while (true) {
                float current = position(t);
                float slope = velocity(t);
                if (SpringEstimator.greaterThan(Math.abs(current), epsilon)) {
                    i++;
                    if (!(i > 999.0F)) {
                        t -= current / slope;
                        if (!(t < 0.0F) && !Float.isNaN(t) && !Float.isInfinite(t))
                            continue;
                        duration = 0.0F;
                        return;
                    }
                }
                if (i > 999.0F) {
                    duration = -1.0F;
                    return;
                }
                break;
            }

            duration = t;
        }
    }

    /**
     * Overdamped: x(t) = coefA e^(rate1 t) + coefB e^(rate2 t), with two negative real rates from
     * setup.
     */
    final class OverdampedSolution extends SpringSolution
    {
        public float coefA;
        public float coefB;
        public float rate1;
        public float rate2;

        public final float getDuration()
        {
            return duration;
        }

        public final float position(float t)
        {
            float rate1Term = coefA * (float)Math.pow(Math.E, rate1 * t);
            value = coefB * (float)Math.pow(Math.E, rate2 * t) + rate1Term;
            return value;
        }

        public final float velocity(float t)
        {
            float rate1Term = coefA * rate1 * (float)Math.pow(Math.E, rate1 * t);
            derivative = coefB * rate2 * (float)Math.pow(Math.E, rate2 * t) + rate1Term;
            return derivative;
        }

        public OverdampedSolution(float c1, float c2, float r1, float r2)
        {
            super();
            VivoLog.d("SpringEstimateUtils", "Solution2 c1=" + c1 + " , c2=" + c2 + " , r1=" + r1 + " , r2=" + r2);
            coefA = c1;
            coefB = c2;
            rate1 = r1;
            rate2 = r2;
            VivoLog.d("SpringEstimateUtils", "Solution2 doEstimateDuration");
            float logA = (float)Math.log(Math.abs(coefA * rate1 * rate1));
            float negB = -coefB;
            // Zero of the second derivative, A r1^2 e^(r1 t) = -B r2^2 e^(r2 t), solved with logs
            // of absolute values. A zero coefficient makes a log -infinity, and the check below
            // then starts from t = 0.
            float t = (logA - (float)Math.log(Math.abs(negB * rate2 * rate2))) / (rate2 - rate1);
            int i = 0;
            if (!(t < 0.0F) && !Float.isInfinite(t) && !Float.isNaN(t)) {
                float current = position(t);
                int halvings = 0;
                for (; SpringEstimator.lessThan(Math.abs(current), epsilon); current = position(t)) {
                    halvings++;
                    if (halvings > 999.0F)
                        break;
                    t = (t + 0.0F) / 2.0F;
                }
                if (halvings > 999.0F) {
                    duration = t;
                    return;
                }
            } else {
                t = 0.0F;
            }

            // Same Newton search and outcomes as the critically damped case.
            while (true) {
                float current = position(t);
                float slope = velocity(t);
                if (SpringEstimator.greaterThan(Math.abs(current), epsilon)) {
                    i++;
                    if (!(i > 999.0F)) {
                        t -= current / slope;
                        if (!(t < 0.0F) && !Float.isNaN(t) && !Float.isInfinite(t))
                            continue;
                        duration = 0.0F;
                        return;
                    }
                }
                if (i > 999.0F) {
                    duration = -1.0F;
                    return;
                }
                break;
            }

            duration = t;
        }
    }

    /**
     * Underdamped: x(t) = e^(decay t)(cosCoef cos(omega t) + sinCoef sin(omega t)). The
     * constructor steps half periods to a rest crossing whose speed is within tolerance, then has
     * estimateDuration search the half period around it.
     */
    final class UnderdampedSolution extends SpringSolution
    {
        public float cosCoef;
        public float sinCoef;
        public float omega;
        public float decay;

        public final float getDuration()
        {
            return duration;
        }

        public final float position(float t)
        {
            float decayFactor = (float)Math.pow(Math.E, decay * t);
            float cosTerm = cosCoef * (float)Math.cos(omega * t);
            value = (sinCoef * (float)Math.sin(omega * t) + cosTerm) * decayFactor;
            return value;
        }

        public final float velocity(float t)
        {
            float decayFactor = (float)Math.pow(Math.E, decay * t);
            float cosf = (float)Math.cos(omega * t);
            float sinf = (float)Math.sin(omega * t);
            // Product rule: the first term differentiates the exponential, the second the cosine
            // and sine.
            derivative = (cosCoef * cosf + sinCoef * sinf) * (decay * decayFactor) + (sinCoef * omega * cosf - omega * cosCoef * sinf) * decayFactor;
            return derivative;
        }

        public UnderdampedSolution(float c1, float c2, float w, float r)
        {
            super();
            cosCoef = c1;
            sinCoef = c2;
            omega = w;
            decay = r;
            VivoLog.d("SpringEstimateUtils", "Solution3 doEstimateDuration");
            // Recomputed from the outer mass, stiffness and damping, dampedFrequency matches omega
            // from setup up to rounding, because sqrt(1 - c^2/4mk) sqrt(k/m) = sqrt(4mk - c^2) /
            // 2m.
            float dampingRatio = (float)Math.sqrt(damping * damping / (mass * 4.0F * stiffness));
            float naturalFrequency = (float)Math.sqrt(stiffness / mass);
            float dampedFrequency = (float)Math.sqrt(1.0F - dampingRatio * dampingRatio) * naturalFrequency;
            // Spacing between successive rest crossings and between successive extrema.
            float halfPeriod = 3.1415927F / dampedFrequency;
            // Both coefficients zero (no displacement and no velocity) give 0/0, a NaN phase and
            // duration 0.
            float phase = (float)Math.atan(sinCoef / cosCoef);
            if (Float.isNaN(phase)) {
                duration = 0.0F;
                return;
            }
            // First zero of x: the bracket vanishes when omega t = pi/2 + phase, which lies in (0,
            // pi) since atan returns values in (-pi/2, pi/2).
            float crossingTime = ((float)Math.acos(0.0D) + phase) % 3.1415927F / omega;
            float crossingVelocity = velocity(crossingTime);
            // First zero of velocity, an extremum of x: setting x' to zero gives tan(omega t -
            // phase) = decay / omega, solved by pi/2 + atan(omega / -decay) + phase.
            float peakTime = ((float)Math.acos(0.0D) + (float)Math.atan(dampedFrequency / (dampingRatio * naturalFrequency)) + phase) % 3.1415927F / dampedFrequency;
            VivoLog.d("SpringEstimateUtils", "tx0=" + crossingTime + " , ti=" + peakTime);
            int i = 0;
            float elapsed = 0.0F;
            // Step half periods until the velocity at the extremum drops below the tolerance.
            while (!(Math.abs(crossingVelocity) <= tolerance)) {
                int next = i + 1;
                // The speed checked is at the rest crossing, not at peakTime; after 999
                // half-period steps the search stops and reports -1 below.
                if (i >= 999.0F) {
                    i = next;
                    break;
                }
                // All three times advance together, so crossingTime and peakTime keep their offset
                // within the current half period.
                crossingTime += halfPeriod;
                crossingVelocity = velocity(crossingTime);
                elapsed += halfPeriod;
                peakTime += halfPeriod;
                i = next;
            }

            // Stays -1 if neither ordering below holds.
            float dur = -1.0F;
            if (i >= 999.0F) {
                duration = -1.0F;
                return;
            }
            // The extremum precedes the crossing, so the window runs from it to the next extremum
            // half a period later, which contains the crossing.
            if ((elapsed <= peakTime && peakTime < crossingTime) || (elapsed == crossingTime)) {
                dur = estimateDuration(peakTime, halfPeriod + peakTime);
                VivoLog.d("SpringEstimateUtils", "res=" + dur);
            } else if (elapsed < crossingTime && crossingTime < peakTime) {
                dur = estimateDuration(Math.max(0.0F, peakTime - halfPeriod), peakTime);
            }

            duration = dur;
        }
    }


    public SpringSolution solution;
    /**
     * Only used by the constructor to derive the default thresholds.
     */
    public float baseScale = 1.0F;
    // Threshold on position used to decide the spring has settled.
    public float epsilon = Float.MIN_VALUE;
    // Threshold on velocity used to decide the spring has settled.
    public float tolerance = Float.MIN_VALUE;
    public float endPosition = 0.0F;
    public float startPosition = 0.0F;
    public float initialVelocity = 0.0F;
    public float damping = 15.0F;
    public float stiffness = 800.0F;
    public float mass = 1.0F;
    /**
     * Set by setup from the refresh rate; the solutions divide each search window by it to get the
     * sample step.
     */
    public float deltaTime = 16.0F;
    /**
     * Weak, so holding the estimator does not keep the context alive; setup keeps the current
     * deltaTime when the reference is null or cleared.
     */
    public WeakReference<Context> contextWeakReference = null;

    public SpringEstimator(Context context)
    {
        contextWeakReference = new WeakReference<>(context);
        // epsilon becomes |1.0 * 0.75| = 0.75 and tolerance 0.75 * 62.5 = 46.875; setup overwrites
        // both.
        tolerance = (float) ((epsilon = Math.abs(baseScale * 0.75F)) * 62.5);
    }

    /**
     * Subtracting 0.0F leaves point as is, so this is a plain strict comparison.
     */
    public static boolean lessThan(float value, float point)
    {
        return value < point - 0.0F;
    }

    public static boolean greaterThan(float value, float point)
    {
        return value > point - 0.0F;
    }

    /**
     * Replaces the spring state and builds solution, whose duration is fixed once this returns.
     * velocity is the initial velocity, and the thresholds become epsilon and tolerance; they are
     * assigned before the solution is built because its constructor reads them.
     */
    public final void setup(float start, float end, int velocity, SpringConfig config, float positionThreshold, float velocityThreshold) {
        VivoLog.d("SpringEstimateUtils", "setMaxDeltaTimeSec");
        WeakReference<Context> contextWeakReference = this.contextWeakReference;
        String logMessage;
        if (contextWeakReference == null) {
            logMessage = "null == mContextWeakReference";
        } else {
            Context context = contextWeakReference.get();
            if (context == null) {
                logMessage = "null == context";
            } else {
                // Frame interval in milliseconds for the display refresh rate.
                int refreshRate = DisplayUtils.getStandardRefreshRate(context);
                // 90 Hz gives 1000 / 90, about 11.1, stored as 11; any rate not listed keeps the
                // previous deltaTime.
                if (refreshRate != 30) {
                    if (refreshRate != 60) {
                        if (refreshRate != 72) {
                            if (refreshRate != 90) {
                                if (refreshRate != 120) {
                                    if (refreshRate == 144)
                                        deltaTime = 7.0F;
                                } else {
                                    deltaTime = 8.0F;
                                }
                            } else {
                                deltaTime = 11.0F;
                            }
                        } else {
                            deltaTime = 14.0F;
                        }
                    } else {
                        deltaTime = 16.0F;
                    }
                } else {
                    deltaTime = 33.0F;
                }
                logMessage = new StringBuilder("DELTA_TIME_SEC=").append(deltaTime).toString();
            }
        }

        VivoLog.d("SpringEstimateUtils", logMessage);
        mass = 1.0F;
        // A tension of 1500 becomes 999 and a friction of 0.5 becomes 1.
        stiffness = Math.min(Math.max(1.0F, (float) config.tension), 999.0F);
        damping = Math.min(Math.max(1.0F, (float) config.friction), 99.0F);
        solution = null;
        startPosition = start;
        endPosition = end;
        initialVelocity = velocity;
        epsilon = Math.abs(positionThreshold);
        tolerance = velocityThreshold;
        // x(0) = start - end, so the solutions settle towards 0.
        float displacement = startPosition - endPosition;
        float startVelocity = initialVelocity;
        float dampingSquared = damping * damping;
        float criticalTerm = 4.0F * mass * stiffness;
        float discriminant = dampingSquared - criticalTerm;
        // Exact float comparison, so the critical case only arises on exact equality, such as
        // damping 20 with stiffness 100.
        int compare = Float.compare(dampingSquared, criticalTerm);
        VivoLog.d("SpringEstimateUtils", "compare=" + compare);
        SpringSolution newSolution;
        if (compare == 0)
        {
            float rate = -damping / (mass * 2.0F);
            // x(0) = A and x'(0) = B + rate A, so B = velocity - rate * displacement; damping 20
            // gives rate -10.
            newSolution = new CriticalDampingSolution(displacement, startVelocity - rate * displacement, rate);
        } else if (compare > 0) {
            double negativeDamping = -damping;
            double twoMass = mass * 2.0F;
            // Roots of m r^2 + c r + k = 0; damping 30 and stiffness 200 give discriminant 100,
            // rate1 = -20, rate2 = -10.
            float rate1 = (float) ((negativeDamping - Math.sqrt(discriminant)) / twoMass);
            float rate2 = (float) ((Math.sqrt(discriminant) + negativeDamping) / twoMass);
            // Solves A + B = displacement and rate1 A + rate2 B = velocity for B; A is then
            // displacement - B.
            float coefficient2 = (startVelocity - rate1 * displacement) / (rate2 - rate1);
            newSolution = new OverdampedSolution(displacement - coefficient2, coefficient2, rate1, rate2);
        } else {
            double root = Math.sqrt((double) criticalTerm - dampingSquared);
            float twoMass = mass * 2.0F;
            // Damped frequency sqrt(4mk - c^2) / 2m and decay -c / 2m, about 27.27 and -7.5 for
            // the defaults; the sine coefficient makes x'(0) = decay * displacement + omega *
            // sinCoef equal the initial velocity.
            float amplitude = (float) (root / twoMass);
            float decayRate = -damping / twoMass;
            newSolution = new UnderdampedSolution(displacement, (startVelocity - decayRate * displacement) / amplitude, amplitude, decayRate);
        }

        solution = newSolution;
        SystemClock.elapsedRealtime();
    }
}
