package com.brisario.mobileprotect.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import hooks.StringDecoder;

/**
 * Process-wide SQLite store for SdkEvent rows. Reads and deletes run on the caller's thread;
 * inserts run on a single background thread.
 */
public class MobileProtectDbHandler extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = null;

    // Database Version
    private static final int DATABASE_VERSION = 0;

    // DB table and keys.
    private static final String TABLE_SDK_EVENT = null;
    private static final String KEY_EVENT_ID = null;
    private static final String KEY_EVENT_TIMESTAMP = null;
    private static final String KEY_EVENT_TYPE = null;
    private static final String KEY_EVENT_CONTEXT = null;

    /**
     * One thread, so queued inserts run one at a time in the order they were submitted.
     */
    private final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();
    private static MobileProtectDbHandler mpDbHandlerInstance;

    static {
        // Runs when the class loads, before any instance or static method is used.
        StringDecoder.initFields(MobileProtectDbHandler.class, 55);
    }

    private MobileProtectDbHandler(Context context) {
        // The version passed here is 1. onUpgrade only runs when this number is raised above the
        // version stored on the device.
        super(context, StringDecoder.decode(2860), null, 1);
    }

    /**
     * This method return the instance of the {@link MobileProtectDbHandler} singleton.
     * If the method was called for the first time an instance of the {@link
     * MobileProtectDbHandler} will be created.
     *
     * @param context the context of the {@link MobileProtectDbHandler}.
     * @return an instance of the {@link MobileProtectDbHandler}.
     */
    synchronized public static MobileProtectDbHandler getInstance(Context context) {

        if (mpDbHandlerInstance == null) {
            //Make sure we used the application context.
            mpDbHandlerInstance = new MobileProtectDbHandler(context.getApplicationContext());
        }
        return mpDbHandlerInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql = StringDecoder.decode(2874);

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL(StringDecoder.decode(2875));

        // Create tables again
        onCreate(db);
    }

    /**
     * This method writes a new instance of {@link SdkEvent} into db.
     *
     * @param sdkEvent new SdkEvent instance to be saved.
     */
    synchronized void insertSdkEvent(SdkEvent sdkEvent) {

        // synchronized here only covers queuing the task. The row is written later, so
        // getAllSdkEvents called right after this returns may not see it yet.
        databaseWriteExecutor.execute(() -> {
            // The write takes the handler's lock too, so it never uses the shared database while
            // a read or delete closes it.
            synchronized (this) {
                // try-with-resources closes the database after each insert. Any failure is logged
                // and the event is dropped without retry.
                try (SQLiteDatabase db = this.getWritableDatabase()) {

                    ContentValues values = new ContentValues();
                    values.put(StringDecoder.decode(2866), sdkEvent.getEventId());
                    values.put(StringDecoder.decode(2867), sdkEvent.getEventTimeStamp());
                    values.put(StringDecoder.decode(2868), sdkEvent.getEventType());
                    values.put(StringDecoder.decode(2869), sdkEvent.getEventContext().getEventContextJson().toString());

                    // Inserting Row
                    db.insert(StringDecoder.decode(2870), null, values);

                } catch (Exception e) {
                    Log.d(StringDecoder.decode(2871), e.getMessage());
                }
            }
        });
    }

    /**
     * @return A list of all SDK events saved in the DB.
     */
    synchronized public List<SdkEvent> getAllSdkEvents() {

        // Never returns null. On any error it returns the rows read before the failure, which may
        // be none.
        List<SdkEvent> sdkEvents = new ArrayList<>();

        String query = StringDecoder.decode(2864);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            cursor = db.rawQuery(query, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SdkEvent sdkEvent = new SdkEvent();
                    // Column indexes 0 to 3 depend on the column order selected by the query
                    // above.
                    sdkEvent.setEventId(cursor.getString(0));
                    // The timestamp is read as text and parsed, so a non-numeric value ends the
                    // loop through the catch.
                    sdkEvent.setEventTimeStamp(Long.parseLong(cursor.getString(1)));
                    sdkEvent.setEventType(cursor.getString(2));
                    sdkEvent.setEventContext(EventContext.getEventContextFromJson(new JSONObject(cursor.getString(3))));

                    sdkEvents.add(sdkEvent);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(StringDecoder.decode(2865), e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return sdkEvents;
    }

    /**
     * This method removes all SdkEvents in the given list from the DB.
     *
     * @param sdkEvents List of SdkEvents to delete
     */
    synchronized public void deleteMultipleSdkEvents(List<SdkEvent> sdkEvents) {

        SQLiteDatabase db = null;
        try {
            // A null list throws before the database is opened and is only logged.
            int numberOfSdkEvents = sdkEvents.size();

            String[] listOfIds = new String[numberOfSdkEvents];
            for (int i = 0; i < numberOfSdkEvents; i++) {
                listOfIds[i] = sdkEvents.get(i).getEventId();
            }

            db = this.getWritableDatabase();

            // The SQL holds one placeholder per id, so listOfIds must have exactly
            // numberOfSdkEvents entries.
            String sql =
                    StringDecoder.decode(2861) +
                            makePlaceholders(numberOfSdkEvents) +
                            StringDecoder.decode(2862);

            db.execSQL(sql, listOfIds);
        } catch (Exception e) {
            Log.d(StringDecoder.decode(2863), e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * This method builds the placeholder list for the given number of query arguments.
     *
     * @param len the numbers of placeholders to create
     * @return String containing the desired number of placeholders
     */
    String makePlaceholders(int len) {
        // Capacity is len * 2 - 1, for example 3 gives 5. Zero gives -1, which throws, so an empty
        // delete list ends in the caller's catch and nothing is deleted.
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append(StringDecoder.decode(2872));
        // Appends one piece first, then len - 1 more. For example, len 3 appends the first piece
        // and then two more.
        for (int i = 1; i < len; i++) {
            sb.append(StringDecoder.decode(2873));
        }
        return sb.toString();
    }
}
