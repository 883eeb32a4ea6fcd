package com.vivo.springkit.rebound;

/** Marks the spring an animation is following (held by the over-scroller, never queried). */
public class SpringTracker {
}
