/*
 * Declares an empty final class that can be instantiated through its implicit constructor but
 * never subclassed.
 */
package widget.sdk.event;

public final class EventHolder {
}
