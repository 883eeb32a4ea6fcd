/*
 * Defines a memberless final class, so instances carry no fields and nothing can extend it.
 */
package widget.sdk.state;

public final class StateHolder {
}
