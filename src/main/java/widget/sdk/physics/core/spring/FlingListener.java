package widget.sdk.physics.core.spring;

/** Listener that can be attached to a fling of com.evmerel.widget.common.view.ReboundOverScroller. */
public interface FlingListener {
}
