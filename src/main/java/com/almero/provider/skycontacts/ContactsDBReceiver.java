/*
 * Deletes every sky-group and speed-dial row through the provider when the system reports that the
 * contacts provider package's data was cleared, so these tables do not keep entries for contacts
 * that no longer exist.
 */
package com.almero.provider.skycontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ContactsDBReceiver extends BroadcastReceiver {
    private static final String TAG="ContactPreloadReceiver";
    @Override
    public void onReceive(Context c, Intent intent) {
        final String action = intent.getAction();
        final String data = intent.getDataString();
        // Both the action and the data URI are needed to identify the cleared package, so a
        // broadcast missing either one is ignored.
        if (action == null || data == null) {
            return;
        } else if (action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED)) {
            if (data.equals("package:com.android.providers.contacts")) { 
                Log.d(TAG, "DELETE ALL - SkyGroups & SpeedDial");
                // A null selection deletes all rows in each table.
                c.getContentResolver().delete(SkyContacts.SkyGroups.CONTENT_URI, null, null);
                c.getContentResolver().delete(SkyContacts.SpeedDial.CONTENT_URI, null, null);
            }
        }
    }
}
