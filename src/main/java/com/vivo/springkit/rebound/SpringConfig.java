package com.vivo.springkit.rebound;

/**
 * Spring parameters for a unit mass: tension is the stiffness and friction the damping.
 * type 0 means stiffness/damping are used as they are (read by the spring estimators).
 */
public class SpringConfig {
    public int type;
    public double tension;
    public double friction;
    public double stiffness;
    public double damping;
    public double dampingRatio;

    public SpringConfig(double tension, double friction) {
        this.tension = tension;
        this.friction = friction;
        this.stiffness = tension;
        this.damping = friction;
        this.dampingRatio = tension > 0 ? friction / (2.0d * Math.sqrt(tension)) : 0.0d;
    }
}
