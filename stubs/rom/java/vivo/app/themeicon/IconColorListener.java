/* Stand-in for the vivo ROM's vivo.app.themeicon.IconColorListener: told when the theme's icon colours change. */
package vivo.app.themeicon;

public interface IconColorListener {
    void onIconColorChanged(int colorMode, int backColor, int foreColor, int mainColor, boolean reload, boolean isMonoStyle);
}
