/*
 * Serves two SQLite tables, sky groups and speed-dial slots, through a content provider whose
 * UriMatcher turns each URI into an integer code that picks the table and any row filter. onCreate
 * opens the database through DatabaseHelper, whose onOpen builds the static InsertHelpers that
 * insert() relies on. Each insert, delete and update first checks free space on the data
 * partition; under 1 MB it shows a rate-limited toast on its own Looper thread and returns null or
 * 0 without touching the database. Queries register for change notification on
 * SkyContacts.CONTENT_URI, while writes notify the URI they changed.
 */
package com.almero.provider.skycontacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class SkyContactsProvider extends ContentProvider{
	/**
	 * Every switch below throws on NO_MATCH, so a URI with no registered pattern is always
	 * rejected with an exception.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
	            UriMatcher.NO_MATCH);
	private static String sSkyGroupsTable = "skygroups";
	private static String sSpeedDialTable = "speeddial";
    /**
     * Shared by every speed-dial insert and cleared before each one, so keys from an earlier call
     * cannot leak into the next row. insert() is synchronized, so only one call fills it at a time.
     */
    private final ContentValues mValues = new ContentValues();
	
    /**
     * The 1000s codes are group URIs and the 3000s codes are speed-dial URIs; each _LIST code
     * covers the whole table, and the others filter by the number in the second path segment.
     */
    private static final int GROUPS_LIST = 1000;
    private static final int GROUPS_ITEM = 1001;
    private static final int SPEEDDIAL_LIST = 3000;
    private static final int SPEEDDIAL_SINGLE = 3001;
    private static final int SPEEDDIAL_VALUE = 3002;
    private static final int SPEEDDIAL_RAWCONTACT = 3003;
    /**
     * Zero at start, so the first full-storage warning always shows. toastFullStorage() sets it,
     * under its lock, before it starts the toast thread.
     */
    private long mLastToastTime;
	/**
	 * Only these keys may be requested as query columns; SQLiteQueryBuilder throws for any other
	 * name, and a null projection returns all mapped columns.
	 */
	private static final HashMap<String, String> sSkyGroupsProjectionMap;
    /**
     * Static and null until DatabaseHelper.onOpen runs, which it does when onCreate first opens
     * the database.
     */
    private static DatabaseUtils.InsertHelper mGroupsInserter;
	private static final HashMap<String, String> sSpeedDialProjectionMap;
    private static DatabaseUtils.InsertHelper mSpeedDialInserter;
    /**
     * Column positions in the speed-dial table, looked up in DatabaseHelper.onOpen.
     */
    private static int mSpeedValue;
    private static int mSpeedRawContactId;
    private static int mSpeedDataId;
    private static int mSpeedNumber;

	private SQLiteOpenHelper mOpenHelper;

	public SkyContactsProvider(){	
		Log.i("SkyContactsProvider", "SkyContactsProvider()");
	}

	@Override
	public boolean onCreate() {
		Log.i("SkyContactsProvider", "SkyContactsProvider onCreate");
        // Opening the writable database here runs DatabaseHelper.onOpen, so the inserters exist
        // before the first insert; onCreate reports success only if a database came back.
        mOpenHelper = new DatabaseHelper(getContext());
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return (db != null);
	}

    /**
     * Drops seven tables, five of which DatabaseHelper.onCreate never creates; IF EXISTS makes an
     * absent table no error.
     */
    private static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "skycontactsbase");
        db.execSQL("DROP TABLE IF EXISTS " + "anniversarys");
        db.execSQL("DROP TABLE IF EXISTS " + "miscellaneous");
        db.execSQL("DROP TABLE IF EXISTS " + sSkyGroupsTable);
        db.execSQL("DROP TABLE IF EXISTS " + "skygroupmembership");
        db.execSQL("DROP TABLE IF EXISTS " + "blogs");
        db.execSQL("DROP TABLE IF EXISTS " + sSpeedDialTable);
    }

	@Override
	public String getType(Uri url) {
		// Single-key URIs get item types, while the list and raw-contact URIs get dir types, since
		// one raw contact can own several speed-dial rows.
		int match = sURIMatcher.match(url);
        switch (match) {
            case GROUPS_LIST:
                return "vnd.almero.cursor.dir/skygroup";
            case GROUPS_ITEM:
                return "vnd.almero.cursor.item/skygroup";
            case SPEEDDIAL_RAWCONTACT:
            case SPEEDDIAL_LIST:
                return "vnd.almero.cursor.dir/speeddial";
            case SPEEDDIAL_VALUE:
            case SPEEDDIAL_SINGLE:
                return "vnd.almero.cursor.item/speeddial";
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Every cursor watches the root URI rather than the URI it was queried with.
        Uri notificationUri = SkyContacts.CONTENT_URI;

        String groupBy = null;
        int match = sURIMatcher.match(url);
        switch (match) {
            // Adds the _id filter, then falls through to the group table and projection setup; the
            // # pattern ensures the segment is digits, e.g. skygroups/5 gives _id=5.
            case GROUPS_ITEM:
                qb.appendWhere("_id=");
                qb.appendWhere(url.getPathSegments().get(1));
            case GROUPS_LIST:
                qb.setTables(sSkyGroupsTable);
                qb.setProjectionMap(sSkyGroupsProjectionMap);
                break;
            case SPEEDDIAL_LIST:
                qb.setTables(sSpeedDialTable);
                qb.setProjectionMap(sSpeedDialProjectionMap);
                break;
            case SPEEDDIAL_SINGLE:
                qb.setTables(sSpeedDialTable);
                qb.setProjectionMap(sSpeedDialProjectionMap);
                // The caller's selection is ANDed with this filter by SQLiteQueryBuilder.
                qb.appendWhere("speeddial._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                break;
            case SPEEDDIAL_VALUE:
                qb.setTables(sSpeedDialTable);
                qb.setProjectionMap(sSpeedDialProjectionMap);
                qb.appendWhere("speeddial.value=");
                qb.appendWhere(url.getPathSegments().get(1));
                break;
            case SPEEDDIAL_RAWCONTACT:
                qb.setTables(sSpeedDialTable);
                qb.setProjectionMap(sSpeedDialProjectionMap);
                qb.appendWhere("speeddial.rawcontact_id=");
                qb.appendWhere(url.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        // Reads also open the writable database, the same handle the write paths use.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sort);

        // A cursor from a temporary provider gets no notification URI.
        if ((ret != null) && !isTemporary()) {
            ret.setNotificationUri(getContext().getContentResolver(), notificationUri);
        }
        return ret;
	}

    static {
        // The value and rawcontact paths are the table name joined with no slash, so
        // skycontacts/speeddialvalue/7 matches SPEEDDIAL_VALUE and path segment 1 is 7.
        sURIMatcher.addURI("skycontacts", sSkyGroupsTable, GROUPS_LIST);
        sURIMatcher.addURI("skycontacts", sSkyGroupsTable + "/#", GROUPS_ITEM);
        sURIMatcher.addURI("skycontacts", sSpeedDialTable, SPEEDDIAL_LIST);
        sURIMatcher.addURI("skycontacts", sSpeedDialTable + "/#", SPEEDDIAL_SINGLE);        
        sURIMatcher.addURI("skycontacts", sSpeedDialTable + "value/#", SPEEDDIAL_VALUE);  
        sURIMatcher.addURI("skycontacts", sSpeedDialTable + "rawcontact/#", SPEEDDIAL_RAWCONTACT); 

        sSkyGroupsProjectionMap = new HashMap<String, String>();
        sSkyGroupsProjectionMap.put("_id", "_id");
        sSkyGroupsProjectionMap.put("group_id", "group_id");
        sSkyGroupsProjectionMap.put("custom_ringtone", "custom_ringtone");

        sSpeedDialProjectionMap = new HashMap<String, String>();
        sSpeedDialProjectionMap.put("_id", "_id");
        sSpeedDialProjectionMap.put("value", "value"); 
        sSpeedDialProjectionMap.put("data_id", "data_id");  
        sSpeedDialProjectionMap.put("rawcontact_id", "rawcontact_id");  
        sSpeedDialProjectionMap.put("number", "number");          
    }
    
	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        Uri newUri = null;

        if(isFullStorage()) {
            toastFullStorage();
        } else {
            int match = sURIMatcher.match(uri);
            long rowid = 0;
        
            switch(match) {
                case GROUPS_LIST: {
                    // Copies the caller's values before handing them to the inserter.
                    ContentValues newValues = new ContentValues(initialValues);
                    // Insert the skygroups into the DB.
                    rowid = mGroupsInserter.insert(newValues);
                    // InsertHelper returns -1 on failure, e.g. a second row with the same group_id
                    // breaks the UNIQUE constraint, so newUri stays null.
                    if(rowid > 0) {
                        newUri = ContentUris.withAppendedId(SkyContacts.SkyGroups.CONTENT_URI, rowid);
                    }
                    break;
                }
                case SPEEDDIAL_LIST:
                {
                    mValues.clear();
                    mValues.putAll(initialValues);
                    // Defaults to -1 so a missing value fails the range check; only slots 1 to 99
                    // pass, so 0 or 100 throws while 12 is inserted.
                    int value = -1;
                    if(mValues.getAsInteger("value") != null){
                        value = mValues.getAsInteger("value").intValue();
                    }
                    if(value <= 0 || value>99) {
                        throw new IllegalArgumentException("invaild speed dial index");
                    }
                    // UNIQUE(value) allows one row per slot, so inserting into a taken slot
                    // returns -1 and no URI.
                    rowid = mSpeedDialInserter.insert(mValues);
                    if (rowid > 0) {
                        newUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.CONTENT_URI, rowid);
                    }
                    break;
	            }
                default:
                    throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
            }

            // Observers hear only of inserts that produced a row.
            if (rowid > 0) {
                getContext().getContentResolver().notifyChange(newUri, null);                
            }
        }

        return newUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        int deleteCount = 0;
        String finalWhere = null;

        if(isFullStorage()) {
            toastFullStorage();
        } else {
            int match = sURIMatcher.match(uri);
            String table = null;
            String id = null;
        
            switch(match) {
                case GROUPS_ITEM:
                {
                    // Captures the row id, then falls through to pick the table shared with the
                    // list case.
                    id = uri.getPathSegments().get(1);
                    // fall through
                }
                case GROUPS_LIST:
                {
                    table = sSkyGroupsTable;
                    break;
                }
                case SPEEDDIAL_SINGLE:
                {
                    id = uri.getPathSegments().get(1);
                    // fall through
                }
                case SPEEDDIAL_LIST:
                {
                    table = sSpeedDialTable;
                    break;
                }            
                default:
                {
                    throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
                }
            }
            // With no id the caller's where is used unchanged, so a null where on a list URI
            // deletes every row in the table.
            finalWhere = addIdToWhereClause(id, where);

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            deleteCount = db.delete(table, finalWhere, whereArgs);
            // Notifies even when no row matched.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleteCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int updateCount = 0;
        String finalWhere = null;

        if(isFullStorage()) {
            toastFullStorage();
        } else {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();    
            int match = sURIMatcher.match(uri);
            String table = null;
            String id = null;
            
            // Only single-row URIs can be updated; the list URIs throw.
            switch(match) {
                case GROUPS_ITEM: {
                    id = uri.getPathSegments().get(1);
                    table = sSkyGroupsTable;
                    break;
                }           
                case SPEEDDIAL_SINGLE: {
                    id = uri.getPathSegments().get(1);
                    table = sSpeedDialTable;
                    break;
                }    
                default: {
                    throw new UnsupportedOperationException("Cannot update URL: " + uri);
                }
            }
            finalWhere = addIdToWhereClause(id, where);    
            // The caller's where can narrow the update further but cannot widen it past the row
            // id.
            updateCount = db.update(table, values, finalWhere, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return updateCount;
	}

	/**
	 * Prefixes an _id filter onto the caller's where, e.g. id 5 and where number=? give _id=5 AND
	 * (number=?); without an id the where is returned as is.
	 */
	private static String addIdToWhereClause(String tableId, String where){
        String finalWhere = where;

        if(tableId != null) {
            StringBuilder modify = new StringBuilder();
            modify.append("_id");
            modify.append("=");
            modify.append(tableId);
            if (!TextUtils.isEmpty(where)) {
                // Parentheses keep an OR in the caller's clause from escaping the _id filter.
                modify.append(" AND (");
                modify.append(where);
                modify.append(')');
            }
            finalWhere = modify.toString();
        }

        return finalWhere;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 16; opening a database with a lower stored version calls onUpgrade.
            super(context, "skycontacts.db", null, 16);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("SkyContactsProvider", "SkyContactsProvider DatabaseHelper onCreate");
            
            // group_id must be unique, so each group has at most one row and one custom ringtone.
            db.execSQL("CREATE TABLE " + sSkyGroupsTable + " (" 
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "group_id" + " TEXT NOT NULL," 
                    + "custom_ringtone" + " TEXT," 
                    + "UNIQUE(" + "group_id" +")"                     
                    + ");");
       
            // Each slot value is unique, and every row must name both a raw contact and a data
            // row.
            db.execSQL("CREATE TABLE " + sSpeedDialTable + " (" 
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "value" + " INTEGER NOT NULL," 
                    + "rawcontact_id" + " INTEGER NOT NULL," 
                    + "data_id" +  " INTEGER NOT NULL," 
                    + "number" + " TEXT,"  
                    + "UNIQUE(" + "value" +")"
                    + ");");
            db.execSQL("CREATE INDEX " + "speedDailIndex " + "ON " + sSpeedDialTable + " ("
                    + "value" + ");"); //speedDial Index

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any old version other than 16 loses all its tables, including stored groups and
            // speed dials, before onCreate rebuilds them empty.
            if(oldVersion != 16) {
                dropTables(db);
            }
            onCreate(db);
            Log.i("SkyContactsProvider", "SkyContactsProvider onUpgrade");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.i("SkyContactsProvider", "SkyContactsProvider onOpen");
            // Runs on every open and binds the static inserters to this database handle, replacing
            // any made by an earlier open.
            mGroupsInserter = new DatabaseUtils.InsertHelper(db, sSkyGroupsTable);
            mSpeedDialInserter = new DatabaseUtils.InsertHelper(db, sSpeedDialTable);
            mSpeedValue = mSpeedDialInserter.getColumnIndex("value");
            mSpeedRawContactId = mSpeedDialInserter.getColumnIndex("rawcontact_id");
            mSpeedDataId = mSpeedDialInserter.getColumnIndex("data_id");
            mSpeedNumber = mSpeedDialInserter.getColumnIndex("number");
        }
    }
    
    // It checks available data storage size.
    // If it is under 1MB, the function returns true. Otherwise, it returns false.
    private boolean isFullStorage() {
        // Example: 4096-byte blocks with 200 free give 819200 bytes, under 1048576, so storage
        // counts as full.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return blockSize * availableBlocks < 1048576;
    }

    private synchronized void toastFullStorage() {
        // Shows the toast at most once per minute, counted from when its thread starts.
        if((System.currentTimeMillis() - mLastToastTime) >= 60*1000) { // 60sec
            // The time is stored under this method's lock before the thread starts, so calls made
            // while the toast is showing do not start a second thread.
            mLastToastTime = System.currentTimeMillis();
            new ToastThread().start();
        }
    }

    /**
     * Provider calls run on threads without a Looper, and Toast needs one, so this thread prepares
     * its own. loop() keeps the thread alive to handle the toast's messages. It quits four seconds
     * on, once the toast's two seconds (LENGTH_SHORT) are over, so the thread ends.
     */
    class ToastThread extends Thread {
        public void run() {
            // Creates a Looper for this thread so the Toast can be shown from it.
            Looper.prepare();
            Toast.makeText(getContext(), R.string.full_storage_msg, 
                    Toast.LENGTH_SHORT).show();
            new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, 4000);
            Looper.loop();
        }
    }

}
