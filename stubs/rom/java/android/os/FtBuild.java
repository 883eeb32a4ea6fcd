/* Stand-in for the vivo ROM's android.os.FtBuild: the ROM version from ro.vivo.rom.version ("rom_13.5" -> 13.5), 0 when not a vivo ROM. */
package android.os;

public class FtBuild {
    public static float getRomVersion() {
        try {
            return Float.parseFloat(SystemProperties.get("ro.vivo.rom.version", "").replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
