/*
 * Builds the content URIs for the skycontacts authority: one root URI and, nested under it, one
 * for the skygroups table and one for the speed dial table.
 */
package com.almero.provider.skycontacts;

import android.net.Uri;

/**
 * The URIs that SkyContactsProvider serves under the "skycontacts" authority.
 */
public final class SkyContacts {
    public static final Uri CONTENT_URI = Uri.parse("content://skycontacts");

    public static final class SkyGroups {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(SkyContacts.CONTENT_URI, "skygroups");
    }

    public static final class SpeedDial {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(SkyContacts.CONTENT_URI, "speeddial");
    }
}
