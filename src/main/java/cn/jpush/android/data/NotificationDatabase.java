/*
 * Wraps one SQLite table of local notifications. Every statement runs on the db field, so open
 * must be called before any insert, update, query or purge. Rows are keyed by _id and carry a
 * status, a reset flag, a type, JSON content and two times. Callers write whole rows with insert
 * or update, read them through cursors from the query helpers, and turn the current cursor row
 * into a NotificationRecord with readRecord.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地通知的数据库，一张表。
 */
public final class NotificationDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "local_notification";

    /**
     * Null until open is called, so calling any other method first throws a NullPointerException.
     */
    private SQLiteDatabase db;

    public NotificationDatabase(final Context context) {
        // Fixed file name and version 1 with no cursor factory, so every instance in the app opens
        // the same database.
        super(context, "local_notification.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // readRecord reads columns by index and relies on this order: 0 _id, 1 status, 4 content,
        // 5 broadcast_time, 6 add_time.
        db.execSQL("CREATE TABLE " + NotificationDatabase.TABLE
                + " (_id INTEGER PRIMARY KEY, status INTEGER, reset INTEGER,"
                + " type INTEGER, content TEXT, broadcast_time INTEGER,"
                + " add_time INTEGER)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
            final int newVersion) {
    }

    public void open(final boolean writable) {
        // Callers that insert, update or purge open with true; the tests open with false only to
        // read.
        this.db = writable ? this.getWritableDatabase() : this.getReadableDatabase();
    }

    // status: 1 待发送, 0 已完成; reset: 1 已被重置
    public void insert(final long id, final int status, final int reset,
            final int type, final String content, final long broadcastTime,
            final long addTime) {
        // Values are bound in table column order, so the argument order must match the CREATE
        // TABLE list. Inserting an _id that already exists breaks the primary key, and execSQL
        // throws.
        this.db.execSQL("INSERT INTO " + NotificationDatabase.TABLE
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {
                    id, status, reset, type, content, broadcastTime, addTime});
    }

    public void update(final long id, final int status, final int reset,
            final int type, final String content, final long broadcastTime,
            final long addTime) {
        // The id is bound last because it fills the WHERE placeholder; an id with no row updates
        // nothing and raises no error.
        this.db.execSQL("UPDATE " + NotificationDatabase.TABLE + " SET status = ?,"
                + " reset = ?, type = ?, content = ?, broadcast_time = ?, add_time = ?"
                + " WHERE _id = ?", new Object[] {
                    status, reset, type, content, broadcastTime, addTime, id});
    }

    public Cursor queryById(final long id, final int type) {
        // Both id and type must match, so the same id stored under another type is not found.
        return this.query("_id = ? AND type = ?", id, type);
    }

    // 该状态下已到发送时间的通知
    public Cursor queryPending(final int status, final long now) {
        // Uses <= so a row due exactly at now is included along with every overdue one.
        return this.query("status = ? AND broadcast_time <= ?", status, now);
    }

    // 在 now + window 之前到期的待发送通知
    public Cursor queryUpcoming(final long now, final long window) {
        // Strictly earlier than now plus window. With now 1000 and window 300000, a row due at
        // 300999 is found and one due at 301000 is not.
        return this.query("status = 1 AND broadcast_time < ?", now + window);
    }

    private Cursor query(final String selection, final Object... args) {
        final String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // SQLiteDatabase.query takes only string arguments, so each long or int becomes its
            // decimal text, e.g. 7 becomes "7". The INTEGER column affinity lets that text compare
            // as a number.
            values[i] = String.valueOf(args[i]);
        }
        // A null column list returns every column in CREATE TABLE order, which the indexes in
        // readRecord depend on.
        return this.db.query(NotificationDatabase.TABLE, null, selection,
                values, null, null, null);
    }

    // 删除不再待发送的通知，删除了则返回 true
    public boolean purge() {
        // Removes rows with status 0 and any other status that is not 1. delete returns the number
        // of rows removed, so when nothing matches the result is false.
        return this.db.delete(NotificationDatabase.TABLE, "status != 1", null) > 0;
    }

    // 读出游标当前行（新游标读第一行）；没有行时清空记录
    public void readRecord(final Cursor cursor, final NotificationRecord record) {
        // A fresh cursor sits before its first row and is moved once. A cursor that is already
        // positioned is read where it is, so callers can step with moveToNext between calls.
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        // Still before the first row means moveToFirst failed because the cursor is empty; after
        // the last row means the caller stepped past the end.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            // An id of -1 marks a cleared record. The reset and type columns are never copied into
            // the record.
            record.id = -1;
            record.status = 0;
            record.content = null;
            record.broadcastTime = 0;
            record.addTime = 0;
            return;
        }
        // 列的顺序同建表语句
        record.id = cursor.getLong(0);
        record.status = cursor.getInt(1);
        record.content = cursor.getString(4);
        record.broadcastTime = cursor.getLong(5);
        record.addTime = cursor.getLong(6);
    }
}
