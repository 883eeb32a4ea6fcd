/*
 * Maps animation progress from 0 to 1 onto a curve that rises to 1 and falls back to 0. It then
 * makes three shrinking bounces peaking at 0.3, 0.1 and 0.05, and ends near 0.
 */
package com.vivo.widget.timemanager.util;

import android.animation.TimeInterpolator;

public final class BounceInterpolator implements TimeInterpolator {

    @Override
    public final float getInterpolation(float input) {
        float value = input * 1.4760568f;
        // At input 0 this gives 1 - 8 × 0.125 = 0, reaching 1 when value meets 0.3535534. At input
        // 1, value is about 1.476 and shifted about 1.1225, so the output is about 0.00007.
        if (value < 0.3535534f) {
            float offset = 0.3535534f - value;
            return 1.0f - offset * offset * 8.0f;
        }
        float shifted = value - 0.3535534f;
        float result;
        if (shifted < 0.3535534f) {
            result = shifted * shifted * 8.0f;
        } else {
            float parabola;
            float base;
            // successive bounces, each one lower than the previous
            if (shifted < 0.7408) {
                float f = shifted - 0.54719f;
                parabola = f * f * 8.0f;
                base = 0.7f;
            } else if (shifted < 0.9644) {
                float f = shifted - 0.8526f;
                parabola = f * f * 8.0f;
                base = 0.9f;
            } else {
                float f = shifted - 1.0435f;
                parabola = f * f * 8.0f;
                base = 0.95f;
            }
            result = parabola + base;
        }
        return 1.0f - result;
    }
}
