package com.vivo.springkit.util.math;

public final class MathUtils {
    public static double scaleBySqrt(double mass, double density) {
        return (Math.sqrt(density) * 2.0d) * mass;
    }
}
