/*
 * Exercises the skycontacts provider end to end through the application ContentResolver under
 * Robolectric. The tests cover inserts, queries, updates, deletes, MIME types and change
 * notifications for the group and speed dial tables. Helpers build row values and flatten one
 * query column into a comma-joined string, so each test can check a whole table in one assertion.
 * Free storage is reset before every test, because one test shrinks it to check that writes are
 * refused with a single toast. Other tests send a data-cleared broadcast to the receiver, or plant
 * an older database file, and check that the tables end up empty.
 */
package com.almero.provider.skycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Runs each job through the application's ContentResolver, reaching the provider from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SkyContactsProviderTest {
    private static final Uri GROUPS = SkyContacts.SkyGroups.CONTENT_URI;
    private static final Uri DIALS = SkyContacts.SpeedDial.CONTENT_URI;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void freeStorage() {
        // Starts every test with 1000 available blocks, well above the 256 at which the storage
        // test still sees a write accepted.
        setAvailableBlocks(1000);
    }

    private static void setAvailableBlocks(int blocks) {
        // Registers the data directory with 1000 blocks in total, with the given count both free
        // and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, blocks, blocks);
    }

    private static ContentValues group(String groupId, String ringtone) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("custom_ringtone", ringtone);
        return values;
    }

    /**
     * data_id is set to the raw contact id as well, so one number fills both columns; value is
     * boxed so that a missing slot can be passed as null.
     */
    private static ContentValues dial(Integer value, long rawContactId, String number) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("rawcontact_id", rawContactId);
        values.put("data_id", rawContactId);
        values.put("number", number);
        return values;
    }

    /** The given column of each row, joined with commas in _id order. */
    private String column(Uri uri, String column) {
        StringBuilder out = new StringBuilder();
        // Sorting by _id lists rows in the order the tests insert them, so expected strings can be
        // written in that order.
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) {
                // A query with no rows gives an empty string; a comma goes before every value
                // except the first, so rows 1 and 2 give 1,2.
                out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
            }
        }
        return out.toString();
    }

    private static Uri path(String path, long n) {
        return ContentUris.withAppendedId(Uri.withAppendedPath(SkyContacts.CONTENT_URI, path), n);
    }

    @Test
    public void skyGroupsInsertAndQuery() {
        Uri first = resolver.insert(GROUPS, group("1", "ring1"));
        Uri second = resolver.insert(GROUPS, group("2", null));
        // Insert returns the table URI with the new row id appended.
        assertEquals(ContentUris.withAppendedId(GROUPS, ContentUris.parseId(first)), first);
        assertEquals("1,2", column(GROUPS, "group_id"));
        assertEquals("2", column(second, "group_id"));
        // A second group with an existing group_id is refused, and insert returns null rather than
        // throwing.
        assertNull(resolver.insert(GROUPS, group("1", "other")));
    }

    @Test
    public void skyGroupsUpdateOneRowOnly() {
        Uri first = resolver.insert(GROUPS, group("1", "ring1"));
        resolver.insert(GROUPS, group("2", "ring2"));
        assertEquals(1, resolver.update(first, group("1", "new"), null, null));
        assertEquals("new,ring2", column(GROUPS, "custom_ringtone"));
        // Updating through the table URI throws, so updates must go through a single-row URI.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(GROUPS, group("1", "x"), null, null));
    }

    @Test
    public void skyGroupsDeleteByClauseAndById() {
        resolver.insert(GROUPS, group("1", null));
        Uri second = resolver.insert(GROUPS, group("2", null));
        resolver.insert(GROUPS, group("3", null));
        assertEquals(1, resolver.delete(GROUPS, "group_id=?", new String[] {"1"}));
        // The id and the caller's clause combine, so the OR reaches no other row.
        assertEquals(1, resolver.delete(second, "group_id=? OR 1=1", new String[] {"2"}));
        assertEquals("3", column(GROUPS, "group_id"));
    }

    @Test
    public void speedDialInsertTakesSlotsOneToNinetyNine() {
        assertNotNull(resolver.insert(DIALS, dial(1, 5, "111")));
        assertNotNull(resolver.insert(DIALS, dial(99, 6, "999")));
        // Slots outside 1 to 99, and a missing slot, throw instead of returning null.
        for (Integer bad : new Integer[] {0, 100, null}) {
            assertThrows(IllegalArgumentException.class, () -> resolver.insert(DIALS, dial(bad, 7, "0")));
        }
        // A slot that is already taken yields null, and none of the refused rows reach the table.
        assertNull(resolver.insert(DIALS, dial(1, 8, "888")));
        assertEquals("111,999", column(DIALS, "number"));
    }

    @Test
    public void speedDialQueriesByIdSlotAndRawContact() {
        resolver.insert(DIALS, dial(3, 5, "333"));
        Uri second = resolver.insert(DIALS, dial(4, 6, "444"));
        assertEquals("333,444", column(DIALS, "number"));
        assertEquals("444", column(second, "number"));
        // These paths select rows by slot value and by rawcontact_id rather than by row id.
        assertEquals("333", column(path("speeddialvalue", 3), "number"));
        assertEquals("444", column(path("speeddialrawcontact", 6), "number"));
    }

    @Test
    public void speedDialUpdateAndDelete() {
        Uri first = resolver.insert(DIALS, dial(3, 5, "333"));
        resolver.insert(DIALS, dial(4, 6, "444"));
        resolver.insert(DIALS, dial(5, 7, "555"));
        ContentValues number = new ContentValues();
        number.put("number", "777");
        assertEquals(1, resolver.update(first, number, null, null));
        assertEquals("777,444,555", column(DIALS, "number"));
        assertEquals(1, resolver.delete(first, null, null));
        // Deleting through the table URI applies the caller's clause, which here removes slot 4.
        assertEquals(1, resolver.delete(DIALS, "value=?", new String[] {"4"}));
        assertEquals("555", column(DIALS, "number"));
    }

    @Test
    public void getTypeOfListsAndItems() {
        assertEquals("vnd.almero.cursor.dir/skygroup", resolver.getType(GROUPS));
        assertEquals("vnd.almero.cursor.item/skygroup", resolver.getType(path("skygroups", 1)));
        assertEquals("vnd.almero.cursor.dir/speeddial", resolver.getType(DIALS));
        assertEquals("vnd.almero.cursor.item/speeddial", resolver.getType(path("speeddial", 1)));
        // A path that the provider does not serve throws instead of returning a type.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.getType(Uri.withAppendedPath(SkyContacts.CONTENT_URI, "blogs")));
    }

    @Test
    public void observersHearWritesButNotRefusedInserts() {
        int[] changes = {0};
        // Registering on the root with descendants included lets one observer hear changes made
        // under both table URIs.
        resolver.registerContentObserver(SkyContacts.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        Uri first = resolver.insert(GROUPS, group("1", null));
        assertNull(resolver.insert(GROUPS, group("1", null)));
        // Only the successful insert notified the observer; the refused duplicate did not.
        assertEquals(1, changes[0]);
        resolver.update(first, group("1", "ring"), null, null);
        resolver.delete(first, null, null);
        // One insert, one update and one delete add up to three changes.
        assertEquals(3, changes[0]);
    }

    @Test
    public void fullStorageRefusesWritesWithOneToastAMinute() throws InterruptedException {
        // With 256 available blocks an insert still goes through, while 255 makes the provider
        // refuse it.
        setAvailableBlocks(256);
        Uri first = resolver.insert(GROUPS, group("1", "ring"));
        assertNotNull(first);
        setAvailableBlocks(255);
        assertNull(resolver.insert(GROUPS, group("2", null)));
        // The toast can appear after the refused insert returns, so this polls up to 100 times at
        // 20 ms, about two seconds, until one is shown.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(context.getString(R.string.full_storage_msg), ShadowToast.getTextOfLatestToast());
        // The pauses give the following refused writes time to show any toast of their own before
        // toasts are counted.
        Thread.sleep(200);
        // On low storage, update and delete are refused as well, returning 0 rows rather than
        // throwing.
        assertEquals(0, resolver.update(first, group("1", "new"), null, null));
        assertEquals(0, resolver.delete(GROUPS, null, null));
        Thread.sleep(200);
        // Three refused writes in quick succession still show just one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // The refused update left the original ringtone in place.
        assertEquals("ring", column(GROUPS, "custom_ringtone"));
    }

    @Test
    public void receiverEmptiesBothTablesOnlyForContactsProvider() {
        resolver.insert(GROUPS, group("1", null));
        resolver.insert(DIALS, dial(1, 5, "111"));
        // Clearing data for another package leaves the tables untouched.
        sendDataCleared("package:com.android.other");
        assertEquals("1", column(GROUPS, "group_id"));
        sendDataCleared("package:com.android.providers.contacts");
        assertEquals("", column(GROUPS, "group_id"));
        assertEquals("", column(DIALS, "number"));
    }

    private void sendDataCleared(String data) {
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse(data))
                .setClass(context, ContactsDBReceiver.class));
        // Runs the queued broadcast, so the receiver has finished before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void olderDatabaseIsRebuiltEmpty() {
        // Plants a version 15 database file with an extra table and an old group row; the queries
        // below expect none of that row to survive.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("skycontacts.db"), null);
        old.execSQL("CREATE TABLE blogs (_id INTEGER)");
        old.execSQL("CREATE TABLE skygroups (_id INTEGER PRIMARY KEY, group_id TEXT)");
        old.execSQL("INSERT INTO skygroups (group_id) VALUES ('old')");
        old.setVersion(15);
        old.close();
        // The manifest's provider is created, and opens the database, on its first use.
        assertEquals("", column(GROUPS, "group_id"));
        // The rebuilt tables accept new rows as usual.
        assertNotNull(resolver.insert(GROUPS, group("new", null)));
        assertEquals("new", column(GROUPS, "group_id"));
    }
}
