package com.vivo.springkit.rebound;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/** The listeners registered for a spring. */
public class SpringRegistry {
    public final Collection<SpringListener> listeners = new CopyOnWriteArraySet<>();
}
