/*
 * Drives two-axis fling and over-scroll motion with physics springs. ReboundOverScroller takes a
 * fling velocity pair, zeroes it when both axes are slow, may add the still-running spring
 * velocity when flings come in quick succession (flywheel), clamps it, and starts one
 * ReboundSpring per axis. Each ReboundSpring runs its SpringSystem in one of several states:
 * friction fling, bounce past an edge, or a two-stage cubic spring-back toward a target. A start
 * or fling call sets the static frameDeltaTime from the display refresh rate; update() then
 * advances the spring by a frame delta snapped to that value and publishes currentPosition and
 * velocity. Thresholds, frame timing and spring configs are static, so every instance shares them.
 */
package com.vivo.overscroll;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vivo.springkit.rebound.SpringConfig;
import com.vivo.springkit.rebound.SpringListener;
import com.vivo.springkit.rebound.SpringListenerAdapter;
import com.vivo.springkit.rebound.SpringRegistry;
import com.vivo.springkit.rebound.SpringSystem;
import com.vivo.springkit.rebound.SpringTracker;
import com.vivo.motion.estimate.FlingEstimator;
import com.vivo.motion.estimate.SpringEstimator;
import com.vivo.springkit.util.DisplayUtils;
import com.vivo.springkit.util.SpringLog;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public final class ReboundOverScroller {
  private static boolean initialized = false;

  /**
   * Rest velocity for fling springs and the velocity threshold handed to both estimators.
   */
  private static int restVelocityThreshold = 25;

  /**
   * Rest displacement used whenever a spring's customRestThreshold is zero or negative.
   */
  private static int restDisplacementThreshold = 5;

  /**
   * Expected frame length in milliseconds, shared by all instances; every fling or start call
   * overwrites it, and update() snaps measured frame deltas to it.
   */
  public static int frameDeltaTime = 16;

  /**
   * When true, update() replaces a measured delta that is within half a frame of frameDeltaTime by
   * frameDeltaTime itself.
   */
  protected static boolean useFixedDelta = true;

  private static int unitScale = 1;

  /**
   * Assigned by each constructor from a system property; being static, the most recently built
   * instance decides its value.
   */
  private static int thresholdFlingVelocity = 24000;

  private static int thresholdFlingVelocityFlywheel = 30000;

  /** Whether fling velocities are clamped to MAX_FLING_VELOCITY. */
  private static boolean clampVelocity = true;

  /**
   * Set to 1 by fling and by every startWaterBack/startBoundBack call.
   */
  public int flingMode;

  /**
   * Its listeners, and the tracker, are dropped by cancelAnimation when it is non-null.
   */
  private SpringRegistry springRegistry;

  private SpringTracker springTracker;

  private SoftReference<Object> cachedRef;

  /**
   * Set to a ViscousInterpolator by the constructor; public so callers can replace it.
   */
  public Interpolator interpolator;

  /**
   * Horizontal axis; built per instance with its own SpringSystem and estimators.
   */
  public final ReboundOverScroller.ReboundSpring scrollerX;

  /**
   * Vertical axis; unlike scrollerX its spring is given a fixed time step in the constructor.
   */
  public final ReboundOverScroller.ReboundSpring scrollerY;

  /**
   * Needed by getFrameDeltaTime to read the refresh rate; with null the frame length stays 16 ms.
   */
  private Context context;

  /** Whether consecutive flings accumulate velocity (flywheel). */
  private final boolean flywheel;

  /**
   * Default flywheel setting used by {@link #ReboundOverScroller(Context)}.
   */
  private static boolean flywheelEnabled = true;

  /**
   * When the last fling occurred. If too frequent, fling velocities are combined.
   */
  private long lastFlingTime = 0;

  /** Count of consecutive flywheel flings in x direction */
  private int flywheelCountX = 1;

  /** Count of consecutive flywheel flings in y direction */
  private int flywheelCountY = 1;


  /**
   * Uses the static flywheelEnabled default for the flywheel setting.
   */
  public ReboundOverScroller(Context context) {
    this(context, (byte) 0);
  }

  /**
   * The byte argument only selects this overload and is ignored.
   */
  private ReboundOverScroller(Context context, byte unused) {
    this(context, ReboundOverScroller.flywheelEnabled);
  }

  /**
   * Builds one ReboundSpring per axis, then reads both fling thresholds from system properties;
   * the properties are read on every construction, not once.
   */
  private ReboundOverScroller(Context context, boolean isFlywheel) {
    SpringLog.verbose("ReboundOverScroller", "flywheel=" + isFlywheel);
    interpolator = new ReboundOverScroller.ViscousInterpolator();
    flywheel = isFlywheel;
    scrollerX = new ReboundOverScroller.ReboundSpring(context);
    scrollerY = new ReboundOverScroller.ReboundSpring(context);

    // scrollerY have fixed time step.
    scrollerY.spring.fixedStep = true;

    this.context = context;
    // The default chosen here depends on the static flywheelEnabled, not on the isFlywheel
    // argument: 24000 when enabled, 30000 otherwise. Integer.valueOf throws NumberFormatException
    // if the property holds non-numeric text.
    thresholdFlingVelocity = Integer.valueOf(
        !flywheelEnabled ? DisplayUtils.getSystemProperty("persist.debug.threshold_fling_velocity",
            "30000")
            : DisplayUtils.getSystemProperty("persist.debug.threshold_fling_velocity", "24000")
    );
    SpringLog.verbose("ReboundOverScroller", "THRESHOLD_FLING_VELOCITY=" + thresholdFlingVelocity);
    // Same parsing rule as above; a malformed property value fails construction.
    thresholdFlingVelocityFlywheel = Integer.valueOf(DisplayUtils.getSystemProperty(
        "persist.debug.threshold_fling_velocity_flywheel", "30000"));
    SpringLog.verbose(
        "ReboundOverScroller",
        "THRESHOLD_FLING_VELOCITY_FLYWHEEL="
            + thresholdFlingVelocityFlywheel);
    // Static, so constructing any instance turns clamping back on for all of them.
    clampVelocity = true;
  }

  /**
   * Returns the velocity to fling with and stores the updated streak count for axis "X" or "Y".
   * Opposite signs keep the new velocity and reset the count to 1; same sign with both thresholds
   * exceeded adds the spring's running velocity and increments the count. Example: count 7,
   * springVelocity 5000, velocity 20000 gives count 8 and (20000 + 5000) * 1.5 = 37500. Counts 9
   * to 13 double the sum; counts above 13 get only the sum.
   */
  private int applyFlywheel(int flywheelCount, float springVelocity, int velocity, String name) {
    int result = velocity;
    // Builds a diagnostic line only; the decision below recomputes the same comparisons.
    StringBuilder sb = new StringBuilder();
    sb.append(name).append("-> ").append(Math.abs(springVelocity)).append(" >")
        .append(FlingConstants.MIN_FLYWHEEL_VELOCITY).append(":")
        .append(
            Math.abs(springVelocity) > FlingConstants.MIN_FLYWHEEL_VELOCITY
        )
        .append("-> ")
        .append(Math.abs(velocity)).append(" >")
        .append(FlingConstants.MIN_FLYWHEEL_DISTANCE).append(":")
        .append(Math.abs(velocity) > FlingConstants.MIN_FLYWHEEL_DISTANCE);
    SpringLog.verbose("ReboundOverScroller", sb.toString());
    // Starting at 1 means any fling that does not qualify breaks the streak.
    int count = 1;
    // Math.signum promotes to float; a zero new velocity has signum 0 and so always counts as a
    // direction change against a moving spring.
    if (Math.signum(velocity) != Math.signum(springVelocity)) {
      sb = new StringBuilder();
      sb.append("Signum mFlywheelCount");
      sb.append(name);
      sb.append(" = ");
      sb.append(count);
      sb.append("!");
    } else {
      if (Math.abs(springVelocity) > FlingConstants.MIN_FLYWHEEL_VELOCITY
          && Math.abs(velocity) > FlingConstants.MIN_FLYWHEEL_DISTANCE) {
        count = 1 + flywheelCount;
        // The cast truncates the float sum toward zero.
        result = (int) (velocity + springVelocity);
        switch (count) {
          case 8:
            result = (int) (FlingConstants.FLYWHEEL_BOOST_LOW * result);
            break;
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
            result = (int) (FlingConstants.FLYWHEEL_BOOST_HIGH * result);
            break;
          default:
            break;
        }
        sb = new StringBuilder();
        sb.append("Satisfied mFlywheelCount");
        sb.append(name);
        sb.append(" = ");
        sb.append(count);
        sb.append("!");
      } else {
        sb = new StringBuilder();
        sb.append("Unsatisfied mFlywheelCount");
        sb.append(name);
        sb.append(" = ");
        sb.append(count);
        sb.append("!");
      }
    }
    SpringLog.verbose("ReboundOverScroller", sb.toString());
    // Any name other than "X" or "Y" leaves both counters untouched.
    if (name.equals("X")) {
      flywheelCountX = count;
    } else if (name.equals("Y")) {
      flywheelCountY = count;
    }
    return result;
  }


  /**
   * Replaces the static bounce config shared by every ReboundSpring; startBoundBack and the edge
   * bounce in notifyEdgeReached read it when they begin, so motion already running keeps its
   * config.
   */
  public static void setBounceConfig(double tension, double friction) {
    ReboundSpring.bounceConfig = new SpringConfig(tension, friction);
  }


  /**
   * Order matters: slow flings are zeroed first, the flywheel then compares against the springs'
   * current velocity, and clamping runs last so boosted sums are capped too.
   */
  private void flingInternal(int velocityX, int velocityY, int minX, int maxX, int minY,
      int maxY) {
    SpringLog.verbose("ReboundOverScroller", "fling: Vx=" + velocityX + " , Vy=" + velocityY
        + " , minVel=750 , sX=0 , sY=0");

    // Only when both axes are under 750 are they zeroed and the positions reset; one slow axis
    // alongside a fast one keeps its small velocity.
    if (Math.abs(velocityX) < 750 && Math.abs(velocityY) < 750) {
      resetScrollerX();
      resetScrollerY();
      velocityX = 0;
      velocityY = 0;
    }
    // Wall-clock time; taking the absolute gap below means a backward clock jump larger than the
    // interval also resets the streak.
    long now = System.currentTimeMillis();
    SpringLog.verbose("ReboundOverScroller", "mFlywheel=" + flywheel);
    if (flywheel) {
      // These are the velocities the springs reported at their last update, i.e. the motion still
      // under way from the previous fling.
      float springVelocityX = scrollerX.springVelocity;
      float springVelocityY = scrollerY.springVelocity;
      // More than 700 ms since the previous fling starts a new streak and leaves the velocities
      // unboosted.
      if (Math.abs(now - lastFlingTime) > FlingConstants.MAX_WHEEL_FLING_INTERVAL) {
        flywheelCountX = 1;
        flywheelCountY = 1;
        SpringLog.verbose("ReboundOverScroller", "> sMaxWheelFlingInterval mFlywheelCountX/Y = 1!");
      } else {
        // Consecutive flings in the same direction accumulate velocity.
        velocityX = applyFlywheel(flywheelCountX, springVelocityX, velocityX, "X");
        velocityY = applyFlywheel(flywheelCountY, springVelocityY, velocityY, "Y");
      }
    }
    // Recorded even with flywheel off, so enabling it cannot see a stale time.
    lastFlingTime = now;
    velocityX = clampVelocity(velocityX);
    velocityY = clampVelocity(velocityY);
    StringBuilder sb = new StringBuilder();
    sb.append("mFlywheelCountX=").append(flywheelCountX).append(" ,velocityX=")
        .append(velocityX);
    SpringLog.verbose("ReboundOverScroller", sb.toString());
    sb = new StringBuilder();
    sb.append("mFlywheelCountY=").append(flywheelCountY).append(" ,velocityY=")
        .append(velocityY);
    SpringLog.verbose("ReboundOverScroller", sb.toString());
    // Re-read per fling so a refresh-rate change between flings takes effect.
    frameDeltaTime = getFrameDeltaTime();
    flingMode = 1;
    // Both axes restart from position 0 with their own bounds; a zero velocity still starts a
    // fling with zero duration.
    scrollerX.startFling(velocityX, minX, maxX);
    scrollerY.startFling(velocityY, minY, maxY);
  }

  /**
   * Hard limit the amount of fling velocity.
   *
   * @param velocity fling velocity
   * @return result velocity
   */
  private static int clampVelocity(int velocity) {
    // Example: 200000 becomes 180000 and -200000 becomes -180000; values within the limit, or any
    // value when clamping is off, pass through.
    return clampVelocity && Math.abs(velocity)
        > FlingConstants.MAX_FLING_VELOCITY ? (int) Math
        .signum(velocity) * FlingConstants.MAX_FLING_VELOCITY : velocity;
  }

  /**
   * Resets the current and end positions of the x scroller.
   */
  private void resetScrollerX() {
    // Only positions are cleared; the spring and its state are left as they are.
    scrollerX.currentPosition = 0;
    scrollerX.endPosition = 0;
  }

  private void resetScrollerY() {
    scrollerY.currentPosition = 0;
    scrollerY.endPosition = 0;
  }

  /**
   * Drops the cached reference and registry listeners; the springs themselves are stopped by the
   * caller, as abort does before calling this.
   */
  private void cancelAnimation() {
    if (cachedRef != null) {
      cachedRef.clear();
      cachedRef = null;
    }
    if (springRegistry != null) {
      SpringLog.verbose("ReboundOverScroller", "cancel and removeAllListeners");
      springRegistry.listeners.clear();
      if (springTracker != null) {
        springTracker = null;
      }
    }
  }

  public final void fling(int velocityX, int velocityY, int minX, int maxX, int minY,
      int maxY) {
    flingInternal(velocityX, velocityY, minX, maxX, minY, maxY);
  }

  /**
   * True only when both axes have finished.
   */
  public final boolean isFinished() {
    return ReboundSpring.isFinished(scrollerX) && ReboundOverScroller.ReboundSpring.isFinished(
        scrollerY);
  }

  /**
   * Starts a water-back spring on x with the given velocity.
   */
  public final boolean startWaterBackX(int velocity) {
    // Mode 0 spring from position 0 toward 0 using cubicConfig.
    flingMode = 1;
    frameDeltaTime = getFrameDeltaTime();
    // Returns true because startWaterBack marks the spring unfinished.
    return scrollerX.start(0, velocity, 0);
  }

  /**
   * Starts a water-back spring on y with the given velocity.
   */
  public final boolean startWaterBackY(int velocity) {
    flingMode = 1;
    frameDeltaTime = getFrameDeltaTime();
    return scrollerY.start(0, velocity, 0);
  }

  /**
   * Snaps each axis to its end position and stops its spring before detaching listeners.
   */
  public final void abort() {
    scrollerX.finish();
    scrollerY.finish();
    cancelAnimation();
  }

  /**
   * Starts a bound-back spring on x with the given velocity.
   */
  public final boolean startBoundBackX(int velocity) {
    // Mode 2 spring from position 0 using bounceConfig with the velocity-reverse listener.
    flingMode = 1;
    frameDeltaTime = getFrameDeltaTime();
    return scrollerX.start(0, velocity, 2);
  }

  // get the frame time interval based on current refreshrate.
  public final int getFrameDeltaTime() {
    // Maps the refresh rate to roughly 1000 / rate milliseconds, e.g. 90 Hz gives 11 and 144 Hz
    // gives 7; any rate not listed falls back to 16.
    if (context == null) {
      return 16;
    }
    int rate = DisplayUtils.getStandardRefreshRate(context);
    SpringLog.verbose("ReboundOverScroller", "getDeltaCurrTime rate = " + rate);
    int deltaTime;
    switch (rate) {
      case 72:
        deltaTime = 14;
        break;
      case 60:
        deltaTime = 16;
        break;
      case 90:
        deltaTime = 11;
        break;
      case 120:
        deltaTime = 8;
        break;
      case 144:
        deltaTime = 7;
        break;
      case 30:
        deltaTime = 33;
        break;
      default:
        deltaTime = 16;
        break;
    }
    return deltaTime;
  }

  /**
   * Starts a bound-back spring on y with the given velocity.
   */
  public final boolean startBoundBackY(int velocity) {
    // Same as startBoundBackX but on the vertical spring.
    flingMode = 1;
    frameDeltaTime = getFrameDeltaTime();
    return scrollerY.start(0, velocity, 2);
  }

  /**
   * Maps 0 to 0 and 1 to about 1 along a curve that rises fast and levels off; inputs below 1/8
   * use the first branch.
   */
  static final class ViscousInterpolator implements Interpolator {

    /**
     * viscousCurve(1) evaluates to about 0.99942, so the scale is about 1.00058 and scaled output
     * at input 1 is 1.
     */
    private static final float viscousScale = 1.0F / viscousCurve(1.0F);

    /**
     * Works out to zero up to float rounding, since scale times curve(1) is 1 by construction.
     */
    private static final float viscousOffset =
        1.0F - viscousScale * viscousCurve(1.0F);

    private static float viscousCurve(float input) {
      input = 8.0F * input;
      if (input < 1.0F) {
        input -= 1.0F - (float) Math.exp(-input);
      } else {
        input = 1.0F - (float) Math.exp(1.0F - input);
        input = 0.63212055F * input + 0.36787945F;
      }
      return input;
    }

    @Override
    public final float getInterpolation(float input) {
      input = viscousScale * viscousCurve(input);
      // Zero or negative curve values are returned without the offset, so input 0 maps exactly to
      // 0.
      if (input <= 0.0F) {
        return input;
      }
      return input + viscousOffset;
    }
  }

  /**
   * Motion state of one axis: start methods configure the shared SpringSystem and its listeners
   * for a state, and update() advances it one frame and reports position. Spring parameters below
   * are read once at class load from system properties, and Float.parseFloat throws if one holds
   * non-numeric text.
   */
  public static final class ReboundSpring {
    // Spring parameters, overridable by debug system properties.
    protected static final float bounceTension = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_bounceconfig_tension").toString(),
            String.valueOf(120.0F)));

    protected static final float bounceFriction = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_bounceconfig_friction").toString(),
            String.valueOf(26.0F)));

    /**
     * Stiffer settings that the velocity-reverse listener switches to once a bounce changes
     * direction.
     */
    protected static final float bounceEndTension = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_bounceendconfig_tension").toString(),
            String.valueOf(260.0F)));

    protected static final float bounceEndFriction = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_bounceendconfig_friction").toString(),
            String.valueOf(45.0F)));

    /**
     * Used by water back, and as the config the duration estimate assumes for cubic spring-back.
     */
    protected static final float cubicTension = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_cubicconfig_tension").toString(),
            String.valueOf(176.0F)));

    protected static final float cubicFriction = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_cubicconfig_friction").toString(),
            String.valueOf(26.0F)));

    protected static final float scrollTension = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_scroll_config_tension").toString(),
            String.valueOf(15.5F)));

    protected static final float scrollFriction = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_scroll_config_friction").toString(),
            String.valueOf(8.0F)));

    /**
     * First relay stage of the cubic spring-back; relay2 takes over part way.
     */
    protected static final float relay1Tension = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_cubic_relay_config1_tension").toString(),
            String.valueOf(600.0F)));

    protected static final float relay1Friction = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_cubic_relay_config1_friction").toString(),
            String.valueOf(56.0F)));

    protected static final float relay2Tension = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_cubic_relay_config2_tension").toString(),
            String.valueOf(196.0F)));

    protected static final float relay2Friction = Float
        .parseFloat(DisplayUtils.getSystemProperty(
            (new StringBuilder()).append("persis.debug.").append("test_cubic_relay_config2_friction").toString(),
            String.valueOf(28.0F)));

    // For elastic bounces
    private static SpringConfig bounceConfig =
        new SpringConfig(bounceTension, bounceFriction);

    // For revert of bounce
    private static SpringConfig bounceEndConfig =
        new SpringConfig(bounceEndTension, bounceEndFriction);

    // For water back
    private static SpringConfig cubicConfig =
        new SpringConfig(cubicTension, cubicFriction);

    private static SpringConfig scrollConfig =
        new SpringConfig(scrollTension, scrollFriction);

    // For fling
    private static SpringConfig flingConfig = new SpringConfig(0.0D, 2.0D);

    /**
     * Fractions of the spring-back distance: the first stage aims at 90% and the second takes over
     * after 70%. Example: start 0, end -100 gives relay1Position -90 and relay2Position -70.
     */
    private static float springBackRatio1 = 0.9f;
    private static float springBackRatio2 = 0.7f;
    /**
     * The single physics spring every state of this axis drives; start methods remove its
     * listeners before adding their own.
     */
    private SpringSystem spring;
    /**
     * A value of zero or below means fall back to the static restDisplacementThreshold.
     */
    private int customRestThreshold;

    // Two cubic relay curves in springback scroll
    private static SpringConfig relay1Config =
        new SpringConfig(relay1Tension, relay1Friction);
    private static SpringConfig relay2Config =
        new SpringConfig(relay2Tension, relay2Friction);

    /**
     * Set when the second relay stage starts; read only for the log line when the cubic spring
     * comes to rest.
     */
    private long relayStartTime = 0;

    /**
     * Below this speed a fling's friction rises linearly: friction = (|v| - 2000) * -0.0006 + 2.
     * Example: |v| 1000 gives 2.6, and a stopped spring reaches 3.2.
     */
    private double fadeVelocity;
    private double fadeSlope;
    /**
     * Mutated in place every adaptive frame and then set on the spring.
     */
    private SpringConfig adaptiveConfig;
    public boolean adaptiveDecay = true;
    /**
     * Cleared on each fling start; while true the adaptive friction is skipped.
     */
    private boolean disableAdaptive = false;

    /**
     * How far past an edge a bounce may go; startFling sets it to 0, so a fling's bounce starts
     * right at the edge.
     */
    private int overDistance = 1000;

    /**
     * Rest displacement and rest velocity for water back, bound back, spring-back and edge bounce;
     * fling uses the outer thresholds instead.
     */
    private static float restRatio = 0.5f;

    private static float restVelocityLimit = 10.0f;

    /**
     * Multiplier on start velocities; at 1 it only truncates them to int.
     */
    private static double timeScale = 1;

    private static float decayExponent =
        (float) (Math.log(0.78D) / Math.log(0.9D));

    private float splineFriction = ViewConfiguration.getScrollFriction();

    /**
     * Estimators give durations for spring motions and duration plus distance for flings, ahead of
     * the physics run.
     */
    private SpringEstimator springEstimator;
    private FlingEstimator flingEstimator;

    // 0: fling, 1: cubic spring back, 3: bounce at an edge, 4: interpolated
    private int state;
    private int startPosition;
    /**
     * Value callers read through getPosition; update() writes it each frame.
     */
    private int currentPosition;
    private int endPosition;

    /**
     * Fling bounds; the defaults cover 0 to Integer.MAX_VALUE until startFling sets them.
     */
    private int maxRange;
    private int minRange;

    private float velocity;
    /**
     * Latest spring velocity, refreshed by update() and by the reverse listener; the flywheel
     * reads it.
     */
    private float springVelocity;
    /**
     * Sign reference for the velocity-reverse listener; changed only when a reversal is seen.
     */
    private float lastVelocity;
    private int duration;

    /**
     * Starts true, so isFinished reports true before any motion.
     */
    private boolean finished;

    /**
     * Eases position for state 4 over duration.
     */
    private Interpolator decelerateInterpolator;

    /**
     * Uptime at which the current motion began; update() measures elapsed time from it.
     */
    private long startTime;

    /**
     * Switch point and first-stage target of the cubic spring-back.
     */
    private int relay1Position;
    private int relay2Position;
    private int relayTarget;

    private int estimatedDuration;
    private int estimatedDistance;

    private float springScale;

    /**
     * Milliseconds the spring last advanced by; kept unchanged when a negative difference is
     * measured.
     */
    private long frameDelta;

    private long unusedTimestamp;

    /**
     * Not reset by start methods, so the first update after a restart usually sees a negative
     * difference and reuses the previous frameDelta.
     */
    private long lastElapsed;

    private SoftReference<Object> cachedRef;

    /**
     * On each spring update records the velocity; when its sign differs from lastVelocity it
     * switches to bounceEndConfig and restarts. A change from or to 0 also counts as a sign
     * change.
     */
    private SpringListener velocityReverseListener;

    /**
     * Leaves the axis in state 0, finished and with no listener attached; the listener object is
     * built once and re-added by bounce starts.
     */
    ReboundSpring(Context context) {
      this.state = 0;
      this.maxRange = Integer.MAX_VALUE;
      this.minRange = 0;
      decelerateInterpolator = new DecelerateInterpolator();
      customRestThreshold = -1;
      fadeVelocity = 2000.0;
      fadeSlope = -0.0006;
      adaptiveConfig = new SpringConfig(0.0, 2.0);
      frameDelta = 0;
      unusedTimestamp = 0;
      lastElapsed = 0;
      velocityReverseListener = new SpringListenerAdapter() {
        @Override
        public final void onSpringUpdate(SpringSystem spring) {
          // Current velocity in one frame.
          springVelocity = (float) spring.currentState.velocity;
          if (Math.signum(springVelocity) != Math.signum(lastVelocity)) {
            ReboundSpring.this.spring.setConfig(ReboundSpring.bounceEndConfig);
            SpringLog.verbose("ReboundOverScroller", "When velocity begin reverse.");
            lastVelocity = springVelocity;
            ReboundSpring.this.spring.start();
          }
        }
      };
      spring = new SpringSystem();
      SpringLog.verbose("ReboundSpring", "setContext");
      // Held weakly so the spring does not keep the context alive.
      spring.contextRef = new WeakReference<>(context);
      springEstimator = new SpringEstimator(context);
      flingEstimator = new FlingEstimator();
      finished = true;
      springScale = context.getResources().getDisplayMetrics().density * 160.0f
          * 386.0878f * 0.84f;
    }

    private void startWaterBack(int start, int startVelocity) {
      SpringLog.verbose("ReboundOverScroller", "start water back");
      // Clears relay or reverse listeners from an earlier motion so they cannot retarget this one.
      spring.removeAllListeners();
      velocity = startVelocity;
      springVelocity = startVelocity;
      finished = false;
      state = 1;
      startPosition = start;
      currentPosition = start;
      endPosition = 0;
      startTime = SystemClock.uptimeMillis();
      spring.setConfig(cubicConfig);
      SpringLog.verbose(
          "ReboundOverScroller",
          "mCubicConfig:" + cubicConfig.tension + " / " + cubicConfig.friction);
      spring.setCurrentValue(start);
      int scaledVelocity = (int) (startVelocity * timeScale);
      spring.setVelocity(scaledVelocity);
      // Overshoot clamping stops the spring from passing its end value.
      spring.overshootClamping = true;
      spring.restDisplacement = restRatio;
      spring.restVelocity = restVelocityLimit;
      spring.setEndValue(0.0);
      // The duration estimate uses the same start, velocity and config as the physics spring, with
      // the custom displacement threshold when one is set.
      springEstimator.start(
          start, 0.0F, scaledVelocity, cubicConfig,
          customRestThreshold <= 0 ? ReboundOverScroller.restDisplacementThreshold
              : customRestThreshold,
          ReboundOverScroller.restVelocityThreshold);
      duration = (int) springEstimator.getDuration();
    }

    /**
     * Like water back but with bounceConfig and the reverse listener, so the motion stiffens once
     * velocity changes sign.
     */
    private void startBoundBack(int start, int startVelocity) {
      SpringLog.info("ReboundOverScroller", "start bound back");
      spring.removeAllListeners();
      velocity = startVelocity;
      springVelocity = startVelocity;
      finished = false;
      state = 1;
      startPosition = start;
      currentPosition = start;
      endPosition = 0;
      startTime = SystemClock.uptimeMillis();
      spring.setConfig(bounceConfig);
      spring.setCurrentValue(start);
      int scaledVelocity = (int) (startVelocity * timeScale);
      spring.setVelocity(scaledVelocity);
      spring.overshootClamping = true;
      spring.restDisplacement = restRatio;
      spring.restVelocity = restVelocityLimit;
      spring.setEndValue(0.0);
      spring.start();
      // Added after start; the comparison uses whatever lastVelocity holds from the previous
      // motion.
      spring.addListener(velocityReverseListener);
      springEstimator.start(
          start, 0.0F, scaledVelocity, bounceConfig,
          customRestThreshold <= 0 ? ReboundOverScroller.restDisplacementThreshold
              : customRestThreshold,
          ReboundOverScroller.restVelocityThreshold);
      duration = (int) springEstimator.getDuration();
    }

    public static boolean isFinished(ReboundSpring scroller) {
      return scroller.finished;
    }

    /**
     * Marks the axis finished, then starts a cubic spring-back to the nearer bound only if start
     * lies outside [min, max]. Example: min 0, max 500, start -30 springs back to 0 and returns
     * true; start 200 returns false.
     */
    private boolean springBackIfOutside(int start, int min, int max) {
      finished = true;
      endPosition = start;
      startPosition = start;
      velocity = 0.0F;
      duration = 0;
      if (start < min) {
        startSpringBackCubic(start, min, 0);
      } else if (start > max) {
        startSpringBackCubic(start, max, 0);
      }
      return !finished;
    }

    /**
     * Two-stage spring-back: relay1Config heads for relay1Position, and a listener swaps to
     * relay2Config aimed at the real end once relay2Position is crossed. Each later update still
     * past relay2Position repeats that swap and restart. When start equals end neither crossing
     * test passes, so the first stage runs alone.
     */
    private void startSpringBackCubic(int start, int end, int startVelocity) {
      SpringLog.info("ReboundOverScroller", "startSpringback Cubic back");
      spring.removeAllListeners();
      // The spring-back runs in two relays: the first aims at relay1Position and
      // hands over to the second once relay2Position is passed.
      relay1Position = (int) (springBackRatio1 * (end - start)) + start;
      relay2Position = (int) (springBackRatio2 * (end - start)) + start;
      relayTarget = end;
      velocity = startVelocity;
      springVelocity = startVelocity;
      finished = false;
      state = 1;
      startPosition = start;
      currentPosition = start;
      endPosition = end;
      startTime = SystemClock.uptimeMillis();
      spring.setConfig(relay1Config);
      SpringLog.info(
          "ReboundOverScroller",
          "startSpringback startRelay1, friction = "
              + relay1Config.friction
              + ", tension = "
              + relay1Config.tension);
      spring.setCurrentValue(start);
      int scaledVelocity = (int) (startVelocity * timeScale);
      spring.setVelocity(scaledVelocity);
      spring.overshootClamping = true;
      spring.restDisplacement = restRatio;
      spring.restVelocity = restVelocityLimit;
      spring.setEndValue(relay1Position);
      spring.start();
      spring.addListener(new SpringListenerAdapter() {
        @Override
        public final void onSpringUpdate(SpringSystem spring) {
          int position = (int) Math.round(spring.currentState.position);
          if ((start > end && position < relay2Position)
              || (start < end && position > relay2Position)) {
            ReboundSpring.this.spring.setConfig(relay2Config);
            ReboundSpring.this.spring.setEndValue(relayTarget);
            ReboundSpring.this.spring.start();
            SpringLog.info(
                "ReboundOverScroller",
                "startSpringback startRelay2, friction = "
                    + relay2Config.friction
                    + ", tension = "
                    + relay2Config.tension);
            relayStartTime = SystemClock.elapsedRealtime();
          }
        }
      });
      // The estimate assumes one cubicConfig spring from start to end rather than the two relay
      // configs.
      springEstimator.start(
          start, end, scaledVelocity, cubicConfig,
          customRestThreshold <= 0 ? ReboundOverScroller.restDisplacementThreshold
              : customRestThreshold,
          ReboundOverScroller.restVelocityThreshold);
      duration = (int) springEstimator.getDuration();
    }

    public static int getPosition(ReboundSpring scroller) {
      return scroller.currentPosition;
    }

    /**
     * Acts only from state 0, where it turns the fling into a bounce toward end starting at start,
     * and from state 4, where it snaps to 0 and finishes; every other state ignores the call.
     */
    private void notifyEdgeReached(int start, int end, int over) {
      SpringLog.verbose("ReboundOverScroller", "start notify edge reached. mState=" + state);
      switch (state) {
        case 0:
          overDistance = over;
          float currentVelocity = (float) spring.currentState.velocity;
          SpringLog.info(
              "ReboundOverScroller",
              "notifyEdgeReached, start bounce, tension = "
                  + bounceConfig.tension
                  + ", friction = "
                  + bounceConfig.friction);
          // Seeding lastVelocity with the current velocity keeps the reverse listener quiet until
          // the bounce really turns around.
          lastVelocity = currentVelocity;
          spring.setConfig(bounceConfig);
          state = 3;
          startPosition = start;
          startTime = SystemClock.uptimeMillis();
          spring.setCurrentValue(start);
          spring.setVelocity(currentVelocity);
          spring.overshootClamping = true;
          spring.start();
          spring.addListener(velocityReverseListener);
          spring.restDisplacement = restRatio;
          spring.restVelocity = restVelocityLimit;
          spring.setEndValue(end);
          endPosition = end;
          return;
        case 4:
          currentPosition = 0;
          endPosition = 0;
          finished = true;
          return;
        default:
      }
    }

    public static float getVelocity(ReboundSpring scroller) {
      return scroller.velocity;
    }

    public static int getDuration(ReboundSpring springScroller) {
      return springScroller.duration;
    }

    public static long getStartTime(ReboundSpring scroller) {
      return scroller.startTime;
    }

    /**
     * Snaps to the end position and stops the spring; nothing moves until a new start.
     */
    public final void finish() {
      currentPosition = endPosition;
      finished = true;
      spring.stop();
    }

    /**
     * Linear blend between start and end. Example: start 0, end 200, ratio 0.25 gives 50.
     */
    public final void interpolatePosition(float ratio) {
      currentPosition = startPosition
          + Math.round(ratio * (endPosition - startPosition));
    }

    /**
     * Mode 0 is water back, 1 cubic spring-back toward 0, 2 bound back; each marks the axis
     * unfinished so the call returns true. Any other mode starts nothing and returns the prior
     * finished flag negated.
     */
    public final boolean start(int start, int startVelocity, int mode) {
      endPosition = start;
      startPosition = start;
      velocity = startVelocity;
      duration = 0;
      switch (mode) {
        case 0:
          startWaterBack(start, startVelocity);
          break;
        case 1:
          startSpringBackCubic(start, 0, startVelocity);
          break;
        case 2:
          startBoundBack(start, startVelocity);
          break;
      }
      return !finished;
    }

    /**
     * Flings from position 0. When 0 lies within [min, max] it runs a friction fling whose
     * predicted end is clamped to the bounds; otherwise it springs back to the nearer bound.
     */
    final void startFling(int startVelocity, int min, int max) {
      SpringLog.info("ReboundOverScroller", "start fling");
      spring.removeAllListeners();
      int scaledVelocity = (int) (startVelocity * timeScale);
      overDistance = 0;
      finished = false;
      velocity = scaledVelocity;
      springVelocity = scaledVelocity;
      duration = 0;
      startPosition = 0;
      currentPosition = 0;
      // Example: min -500, max 800 and an estimated distance of 1200 give endPosition 800.
      if (max >= 0 && min <= 0) {
        maxRange = max;
        minRange = min;
        state = 0;
        flingEstimator.configure(
            scaledVelocity, restVelocityThreshold, (float) flingConfig.friction);
        SpringLog.verbose("ReboundOverScroller", "fling mFlingConfig==================");
        double distance = 0.0D;
        // With zero velocity the estimator is skipped, leaving duration and distance 0.
        if (scaledVelocity != 0) {
          duration = estimatedDuration = (int) flingEstimator.getDuration();
          distance = flingEstimator.getDistance();
          SpringLog.verbose(
              "ReboundOverScroller",
              "EstimatedDuration="
                  + duration
                  + " , EstimatedDistance="
                  + distance);
        }
        this.estimatedDistance = (int) distance;
        endPosition = this.estimatedDistance + 0;
        if (endPosition < min) {
          endPosition = min;
        }
        if (endPosition > max) {
          endPosition = max;
        }
        startTime = SystemClock.uptimeMillis();
        spring.setCurrentValue(0.0);
        spring.setVelocity(scaledVelocity);
        spring.setConfig(flingConfig);
        spring.start();
        spring.overshootClamping = true;
        spring.restVelocity = restVelocityThreshold;
        spring.restDisplacement =
            customRestThreshold <= 0 ? ReboundOverScroller.restDisplacementThreshold
                : customRestThreshold;
        SpringLog.verbose(
            "ReboundOverScroller",
            "sRestThresholdVelocity="
                + restVelocityThreshold
                + " , mRestDisplacementThreshold="
                + customRestThreshold);
        // Aims at max unless max is not positive, then at min.
        spring.setEndValue(max <= 0 ? min : max);
        disableAdaptive = false;
        return;
      }
      // 0 is outside the bounds here: with max below 0 the target is max, otherwise min. Example:
      // min 100, max 500 springs back from 0 to 100.
      startSpringBackCubic(0, max < 0 ? max : min, scaledVelocity);
    }

    /**
     * Per-frame step: advances the spring, updates position and velocity, handles edge crossings,
     * and returns whether motion continues.
     */
    public final boolean update() {
    long currentTime = SystemClock.uptimeMillis();
    long elapsedTime = currentTime - startTime;

    if (state == 4) {
      // A zero duration skips straight to finish.
      if (elapsedTime < duration) {
        float ratio = decelerateInterpolator.getInterpolation(
            (float) elapsedTime / duration);
        if (!finished) {
          interpolatePosition(ratio);
        }
        return true;
      } else {
        finish();
        return false;
      }
    }

    long timeDiff = elapsedTime - lastElapsed;
    frameDelta = timeDiff < 0 ? frameDelta : timeDiff;
    lastElapsed = elapsedTime;

    // A frame delta close to the expected frame time is snapped to that time.
    int frameDeltaTime = ReboundOverScroller.frameDeltaTime;
    // Example with frameDeltaTime 16: deltas in (8, 24] become 16 when useFixedDelta is on, while
    // 30 ms passes through unchanged and is logged.
    if (frameDelta > 0 && frameDeltaTime > 0
        && frameDelta <= 1.5 * frameDeltaTime
        && frameDelta > frameDeltaTime * 0.5) {
      if (ReboundOverScroller.useFixedDelta) {
        frameDelta = frameDeltaTime;
      }
    } else {
      SpringLog.info(
          "ReboundOverScroller",
          "update, disable smooth deltatime = " + frameDelta + " mState = " + state);
    }

    // Advance the spring by the frame delta, in seconds.
    spring.advance(frameDelta / 1000d);

    // Both velocity fields follow the spring so the flywheel sees the live speed.
    springVelocity = velocity = (float) spring.currentState.velocity;
    SpringLog.verbose("test_log >>", "UPDATE : mVelocity=" + velocity);

    switch (state) {
      case 0:
        // Raises friction as the fling slows, using the fadeVelocity and fadeSlope formula.
        if (adaptiveDecay && !disableAdaptive) {
          double curVelocity = spring.currentState.velocity;
          if (Math.abs(curVelocity) <= fadeVelocity) {
            // When velocity is smaller than the threshold, friction
            // is adaptive changed.
            adaptiveConfig.friction =
                (float) ((Math.abs(curVelocity) - fadeVelocity) * fadeSlope + flingConfig.friction);
            spring.setConfig(adaptiveConfig);
          }
        }
        currentPosition = (int) Math.round(spring.currentState.position);
        boolean needSpringBack = false;
        // Below minRange always triggers a bounce; above maxRange only while the spring is still
        // moving.
        if (state == 0
            && (currentPosition < minRange || (currentPosition > maxRange
            && velocity != 0.0f))) {
          SpringLog.verbose("ReboundOverScroller", "over fling need to spring back");
          if (cachedRef != null && cachedRef.get() != null) {
            cachedRef.get();
          }
          SpringLog.verbose(
              "ReboundOverScroller",
              "mOverflingMinRange="
                  + minRange
                  + " , mOverflingMaxRange="
                  + maxRange
                  + " , mCurrentPosition="
                  + currentPosition
                  + " , mOver="
                  + overDistance);

          // The bounce start is clamped to at most overDistance past the edge. Example: minRange
          // 0, overDistance 0, position -12 starts the bounce at 0.
          if (currentPosition < minRange) {
            if (currentPosition < minRange - overDistance) {
              notifyEdgeReached(minRange - overDistance, minRange, overDistance);
            } else {
              notifyEdgeReached(currentPosition, minRange, overDistance);
            }
          }
          // After a first notifyEdgeReached the state is 3, so this second call has no effect.
          if (currentPosition > maxRange) {
            if (currentPosition > maxRange + overDistance) {
              notifyEdgeReached(maxRange + overDistance, maxRange, overDistance);
            } else {
              notifyEdgeReached(currentPosition, maxRange, overDistance);
            }
          }
          needSpringBack = true;
        }

        // A fling that stops inside the bounds records where it stopped as its end.
        if (!needSpringBack && spring.isAtRest()) {
          endPosition = currentPosition;
        }
        SpringLog.verbose("test_log >>", "SPLINE : mCurrentPosition=" + currentPosition);
        return !spring.isAtRest();

      // Cubic spring-back and water back: on rest the position is reported as 0 regardless of
      // endPosition.
      case 1:
        currentPosition = (int) Math.round(spring.currentState.position);
        SpringLog.verbose("test_log >>", "CUBIC : mCurrentPosition=" + currentPosition);
        if (spring.isAtRest()) {
          SpringLog.verbose(
              "ReboundOverScroller",
              "case CUBIC : spring is reset. deltaTime:"
                  + (SystemClock.elapsedRealtime() - relayStartTime));
          currentPosition = 0;
          if (!spring.isAtRest()) {
            spring.stop();
          }
          return false;
        }
        return true;

      case 3:
        currentPosition = (int) Math.round(spring.currentState.position);
        SpringLog.verbose("test_log >>", "BOUNCE : mCurrentPosition=" + currentPosition);
        SpringLog.verbose(
            "ReboundOverScroller",
            "overScrollBy, mCurrentPosition = "
                + currentPosition
                + ", mOver = "
                + overDistance
                + ", mFlingMaxRange = "
                + maxRange);
        // Past the allowed overshoot the bounce is stopped, the position is clamped to the
        // overshoot limit, and springBackIfOutside decides whether a spring-back starts.
        if (currentPosition > maxRange + overDistance
            || currentPosition < minRange - overDistance) {
          SpringLog.error(
              "ReboundOverScroller",
              "case BOUNCE : current position is too over, rest current spring");
          if (!spring.isAtRest()) {
            spring.stop();
          }
          if (currentPosition < minRange) {
            currentPosition = minRange - overDistance;
            springBackIfOutside(currentPosition, minRange, maxRange);
          } else if (currentPosition > maxRange) {
            currentPosition = maxRange + overDistance;
            springBackIfOutside(currentPosition, minRange, maxRange);
          }
        }
        // The bounce continues while the spring reports either not at rest or still moving.
        if ((!spring.isAtRest()) || spring.isMoving()) {
          return true;
        }
        SpringLog.verbose("ReboundOverScroller", "case BOUNCE : spring is reset");
        // A finished bounce reports position 0.
        currentPosition = 0;
        if (!spring.isAtRest()) {
          spring.stop();
        }
        return false;

      // Any other state keeps reporting motion without advancing position.
      default:
        return true;
    }
  }
  }
}
