/*
 * Builds content URIs for one app-type table served under two provider authorities and names that
 * table's columns. The table URIs append the table path to the base URIs, so they must stay
 * declared after them.
 */
package com.cymerio.secure.screentimeusagestats;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderUtils {
    private static final String TAG = "ProviderUtils";

    public static final String AUTHORITY = "com.cymerio.secure.TimeManagerAppProvider";
    public static final String AUTHORITY_FAMILY = "com.vivo.familycare.local.TimeManagerAppProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_FAMILY = Uri.parse("content://" + AUTHORITY_FAMILY);

    public static final Uri APP_TYPE_DATA_TABLE_URI = Uri.parse(CONTENT_URI + "/" + Tables.APP_TYPE_DATA);
    public static final Uri APP_TYPE_DATA_TABLE_FAMILY_URI = Uri.parse(CONTENT_URI_FAMILY + "/" + Tables.APP_TYPE_DATA);

    public static class Tables {
        public static final String APP_TYPE_DATA = "app_type_data";
    }

    /**
     * BaseColumns adds _ID and _COUNT. TABLE repeats Tables.APP_TYPE_DATA, so change both
     * together.
     */
    public static class AppTypeData implements BaseColumns {
        public static final String TABLE = "app_type_data";
        public static final String COLUMN_PACKAGE_NAME = "package";
        public static final String COLUMN_APP_TYPE_ID = "app_type_id";
        public static final String COLUMN_APP_TYPE_NAME = "app_type_name";
        public static final String COLUMN_APP_IS_TOP = "app_top";
    }
}
