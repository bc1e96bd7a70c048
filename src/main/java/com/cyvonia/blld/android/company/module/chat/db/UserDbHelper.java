/*
 * Caches user records (name, type, head file id) in a per-user SQLite file named by the current
 * user id followed by "user.db", for example "42user.db" for id "42". saveUsers writes a list as
 * one transaction, getUsers reads every row back, and getUser looks one up by id. Each public
 * method is synchronized on the helper and catches every Throwable, logging it through CAMLog.
 * Failures therefore show up as an empty list, a null user or an unsaved batch.
 */
package com.cyvonia.blld.android.company.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

/**
 * 用户信息本地缓存
 */
public class UserDbHelper extends SQLiteOpenHelper {

    public static final String TAG = "respone user";

    private static final int DBVERSION = 1;

    private String userid;
    /**
     * memo is selected but never copied into a UserBean.
     */
    private final String[] allColumns = { UserDbHelper.ID,
            UserDbHelper.NAME, UserDbHelper.TYPE, UserDbHelper.HEADFILEID , UserDbHelper.MEMO};
    
    public static final String DB_SUFFIX = "user.db";
    public static final String USER_TB = "user";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String HEADFILEID = "headfileid";
    public static final String MEMO = "memo";

    public UserDbHelper(Context context, String userid) {
        this(context, null, userid);
    }

    public UserDbHelper(Context context, SQLiteDatabase.CursorFactory factory,
            String userid) {
        super(context, userid + DB_SUFFIX, factory, DBVERSION);
        this.userid = userid;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a unique primary key, so the replace in saveUsers overwrites an existing user
        // instead of adding a duplicate.
        db.execSQL("CREATE table IF NOT EXISTS "
                + USER_TB + " (" + UserDbHelper.ID
                + " TEXT unique PRIMARY KEY, " + UserDbHelper.NAME
                + " TEXT, "
                + UserDbHelper.TYPE + " TEXT, "
                + UserDbHelper.HEADFILEID + " TEXT, "
                + UserDbHelper.MEMO + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存用户列表
     * 
     * @param list
     */
    public synchronized void saveUsers(ArrayList<UserBean> list) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // Any exception inside the loop skips setTransactionSuccessful, so the finally's
            // endTransaction rolls back every user in the list, not just the failing one.
            try {
                for (int i = 0; i < list.size(); i++) {
                    ContentValues values = new ContentValues();
                    UserBean userinfo = list.get(i);
                    values.put(ID, userinfo.id);
                    // Name, type and head file id values that StringUtil.isEmpty reports empty are
                    // normalised to "", so those columns hold empty text.
                    values.put(
                            NAME,
                            StringUtil.isEmpty(userinfo.name) ? ""
                                    : userinfo.name);
                    values.put(
                            TYPE,
                            StringUtil.isEmpty(userinfo.usertype) ? ""
                                    : userinfo.usertype);
                    values.put(
                            HEADFILEID,
                            StringUtil.isEmpty(userinfo.headerfileid) ? ""
                                    : userinfo.headerfileid);
                    // memo is always reset to "", so re-saving a user discards any memo stored
                    // earlier.
                    values.put(MEMO, "");
                    CAMLog.v(TAG, userinfo.name);
                    // For example, saving a user with id "7" twice keeps one row with the second
                    // call's name, type and head file id.
                    db.replace(USER_TB, null, values);
                }
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                CAMLog.v(TAG, e.toString());
            }
        } catch (Throwable e) {
            CAMLog.v(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<UserBean> getUsers() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<UserBean> list = new ArrayList<UserBean>();
        db.beginTransaction();
        try {
            // The query is unfiltered and unordered, so the list follows SQLite's row order; an
            // exception while reading returns the users added before it.
            Cursor cursor = db.query(USER_TB, allColumns,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                UserBean userinfo = new UserBean();
                userinfo.id = cursor.getString(cursor.getColumnIndex(ID));
                userinfo.name = cursor.getString(cursor
                        .getColumnIndex(NAME));
                userinfo.usertype = cursor.getString(cursor
                        .getColumnIndex(TYPE));
                userinfo.headerfileid = cursor.getString(cursor
                        .getColumnIndex(HEADFILEID));
                list.add(userinfo);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            CAMLog.v(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
        return list;
    }
    
    public synchronized UserBean getUser(String rid) {
        SQLiteDatabase db = getReadableDatabase();
        UserBean userinfo = null;
        db.beginTransaction();
        try {
            Cursor cursor = db.query(USER_TB, allColumns,
                    ID + " =?", new String[] { rid }, null, null, null);
            // Because id is unique, this loop runs at most once; when nothing matches, the method
            // returns null.
            while (cursor.moveToNext()) {
                userinfo = new UserBean();
                userinfo.id = cursor.getString(cursor.getColumnIndex(ID));
                userinfo.name = cursor.getString(cursor
                        .getColumnIndex(NAME));
                userinfo.usertype = cursor.getString(cursor
                        .getColumnIndex(TYPE));
                userinfo.headerfileid = cursor.getString(cursor
                        .getColumnIndex(HEADFILEID));
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            CAMLog.v(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
        return userinfo;
    }
}
