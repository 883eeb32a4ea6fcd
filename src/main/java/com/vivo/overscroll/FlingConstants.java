package com.vivo.overscroll;

public final class FlingConstants {

    /**
     * Max fling velocity for fling or fly wheel.
     */
    public static int MAX_FLING_VELOCITY = 180000;
    static int DEFAULT_FRICTION = 25;
    /**
     * The speed must be greater than the threshold, so the flywheel effect can be
     * enabled.
     */
    public static int MIN_FLYWHEEL_VELOCITY = 2300;
    /**
     * The new fling velocity must be greater than the threshold, so the flywheel
     * effect can be enabled.
     */
    public static int MIN_FLYWHEEL_DISTANCE = 12000;
    /**
     * Fling interval of consecutive swipes. If set too large, consecutive scroll
     * will be more likely to merge.
     */
    public static long MAX_WHEEL_FLING_INTERVAL = 700;
    /**
     * Multiplier of flywheel factor.
     */
    public static float FLYWHEEL_BOOST_LOW = 1.5f;
    /**
     * Multiplier of flywheel factor.
     */
    public static float FLYWHEEL_BOOST_HIGH = 2f;
}
