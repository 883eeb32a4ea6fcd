/* Stand-in for the vivo ROM's com.vivo.common.widget.BBKAnimWidgetBase: the launcher's active/inactive hooks of an animated widget. */
package com.vivo.common.widget;

public interface BBKAnimWidgetBase {
    void onActive(int tag, int state);

    void onInactive(int tag);
}
