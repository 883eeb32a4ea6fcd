/* Stand-in for the vivo ROM's com.vivo.framework.themeicon.ThemeIconManager: the theme's icon colour mode
   (0 normal, 1 or 2 simple icons) and its back, fore and main colours (ARGB); setIconColors changes them
   and tells the registered IconColorListeners. */
package com.vivo.framework.themeicon;

import java.util.ArrayList;
import java.util.List;

import vivo.app.themeicon.IconColorListener;

public class ThemeIconManager {
    private static ThemeIconManager sInstance;
    private final List<IconColorListener> mListeners = new ArrayList<>();
    private int mColorMode;
    private int mBackColor;
    private int mForeColor;
    private int mMainColor = -1;
    private boolean mMonoStyle;

    public static synchronized ThemeIconManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeIconManager();
        }
        return sInstance;
    }

    public synchronized void setIconColors(int colorMode, int backColor, int foreColor, int mainColor, boolean monoStyle) {
        mColorMode = colorMode;
        mBackColor = backColor;
        mForeColor = foreColor;
        mMainColor = mainColor;
        mMonoStyle = monoStyle;
        for (IconColorListener listener : new ArrayList<>(mListeners)) {
            listener.onIconColorChanged(colorMode, backColor, foreColor, mainColor, true, monoStyle);
        }
    }

    public synchronized int getIconColorMode() {
        return mColorMode;
    }

    public synchronized int getIconBackColor() {
        return mBackColor;
    }

    public synchronized int getIconForeColor() {
        return mForeColor;
    }

    public synchronized int getIconMainColor() {
        return mMainColor;
    }

    public synchronized boolean getIconIsMonoStyle() {
        return mMonoStyle;
    }

    public synchronized void registerIconColorChangeListener(IconColorListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unregisterIconColorChangeListener(IconColorListener listener) {
        mListeners.remove(listener);
    }
}
