package com.vivo.springkit.rebound;

/** Called once per {@link SpringSystem#advance(double)} step. */
public interface SpringListener {
    void onSpringUpdate(SpringSystem spring);
}
