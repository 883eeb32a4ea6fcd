/*
 * Returns 2·dampingRatio·√stiffness; a ratio of 0.5 and a stiffness of 400 give 20.
 */
package com.vivo.springkit.util.math;

public final class MathUtils {
    public static double scaleBySqrt(double dampingRatio, double stiffness) {
        return (Math.sqrt(stiffness) * 2.0d) * dampingRatio;
    }
}
