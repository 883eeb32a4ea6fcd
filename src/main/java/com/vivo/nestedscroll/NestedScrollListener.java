package com.vivo.nestedscroll;

/** Listener handed to {@link NestedScrollLayout#setNestedListener}. */
public interface NestedScrollListener {
}
