package com.vivo.springkit.rebound;

/** A {@link SpringListener} that does nothing; override what you need. */
public class SpringListenerAdapter implements SpringListener {
    @Override
    public void onSpringUpdate(SpringSystem spring) {
    }
}
