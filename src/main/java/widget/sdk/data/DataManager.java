/*
 * Keeps one shared instance, created by the first getInstance call; synchronization stops
 * concurrent first calls from creating two.
 */
package widget.sdk.data;

public final class DataManager {

    private static DataManager instance;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }
}
