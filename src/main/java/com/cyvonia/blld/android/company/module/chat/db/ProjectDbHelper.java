/*
 * Caches a signed-in user's project list in a per-user SQLite file whose name is the user id
 * followed by "project.db", so user "42" gets "42project.db". Callers write with saveProjects,
 * read back with getProjects or getProject, rename with updateProjectName and wipe with
 * delAllProjects. Every public method is synchronized on the helper and runs inside a transaction.
 * Each one logs failures through CAMLog instead of throwing, so callers see an empty list, a null
 * project or an unchanged table.
 */
package com.cyvonia.blld.android.company.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

/**
 * 项目信息本地缓存
 */
public class ProjectDbHelper extends SQLiteOpenHelper {

    public static final String TAG = "respone project";

    private static final int DBVERSION = 1;

    private String userid;
    /**
     * Columns requested by both queries; memo is selected but never copied into a ProjectBean.
     */
    private final String[] allColumns = { ProjectDbHelper.ID,
            ProjectDbHelper.NAME, ProjectDbHelper.BOOKNUMBER, ProjectDbHelper.MEMO};
    
    public static final String DB_SUFFIX = "project.db";
    public static final String PROJECT_TB = "project";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String BOOKNUMBER = "booknumber";
    public static final String MEMO = "memo";

    public ProjectDbHelper(Context context, String userid) {
        this(context, null, userid);
    }

    public ProjectDbHelper(Context context, SQLiteDatabase.CursorFactory factory,
            String userid) {
        // The user id prefixes the file name, so each user opens a separate database; a null id
        // concatenates to the text "null".
        super(context, userid + DB_SUFFIX, factory, DBVERSION);
        this.userid = userid;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique primary key on id lets saveProjects use replace as an upsert keyed by project
        // id.
        db.execSQL("CREATE table IF NOT EXISTS "
                + PROJECT_TB + " (" + ProjectDbHelper.ID
                + " TEXT unique PRIMARY KEY, " + ProjectDbHelper.NAME
                + " TEXT, "
                + ProjectDbHelper.BOOKNUMBER + " TEXT, "
                + ProjectDbHelper.MEMO + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 删除所有项目信息
     */
    public synchronized void delAllProjects() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // A null where clause deletes every row; if the delete throws,
            // setTransactionSuccessful is skipped and endTransaction rolls it back.
            db.delete(PROJECT_TB, null, null);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            CAMLog.v(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * 保存项目列表
     * 
     * @param list
     */
    public synchronized void saveProjects(ArrayList<ProjectBean> list) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // The inner catch swallows any failure in the loop before setTransactionSuccessful, so
            // endTransaction rolls back the whole batch: one bad entry means nothing from the list
            // is saved. A null list fails at size() the same way.
            try {
                for (int i = 0; i < list.size(); i++) {
                    ContentValues values = new ContentValues();
                    ProjectBean project = list.get(i);
                    values.put(ID, project.id);
                    // Names that StringUtil.isEmpty reports empty are stored as "" instead.
                    values.put(
                            NAME,
                            StringUtil.isEmpty(project.projectname) ? ""
                                    : project.projectname);
                    values.put(
                            BOOKNUMBER,
                            StringUtil.isEmpty(project.booknumber) ? ""
                                    : project.booknumber);
                    // memo is always written as "", so replacing an existing row clears any memo
                    // it held.
                    values.put(MEMO, "");
                    CAMLog.v(TAG, project.projectname);
                    // replace deletes any row with the same id and inserts this one, so saving a
                    // project twice leaves one row holding the latest values.
                    db.replace(PROJECT_TB, null, values);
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

    public synchronized ArrayList<ProjectBean> getProjects() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ProjectBean> list = new ArrayList<ProjectBean>();
        db.beginTransaction();
        try {
            // There is no selection or ORDER BY, so every row comes back in whatever order SQLite
            // yields. If reading throws midway, the rows already added are still returned.
            Cursor cursor = db.query(PROJECT_TB, allColumns,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                ProjectBean userinfo = new ProjectBean();
                userinfo.id = cursor.getString(cursor.getColumnIndex(ID));
                userinfo.projectname = cursor.getString(cursor
                        .getColumnIndex(NAME));
                userinfo.booknumber = cursor.getString(cursor
                        .getColumnIndex(BOOKNUMBER));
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
    
    public synchronized ProjectBean getProject(String rid) {
        SQLiteDatabase db = getReadableDatabase();
        ProjectBean project = null;
        db.beginTransaction();
        try {
            Cursor cursor = db.query(PROJECT_TB, allColumns,
                    ID + " =?", new String[] { rid }, null, null, null);
            // id is unique, so at most one row matches; with no match project stays null and null
            // is returned.
            while (cursor.moveToNext()) {
                project = new ProjectBean();
                project.id = cursor.getString(cursor.getColumnIndex(ID));
                project.projectname = cursor.getString(cursor
                        .getColumnIndex(NAME));
                project.booknumber = cursor.getString(cursor
                        .getColumnIndex(BOOKNUMBER));
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            CAMLog.v(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
        return project;
    }
    
    public synchronized void updateProjectName(String rid, String newname) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues ctv = new ContentValues();
            ctv.put(NAME, newname);
            // Only the name column changes; if no row has this id, zero rows are updated and
            // nothing is inserted.
            db.update(PROJECT_TB, ctv, ID +" =?", new String[] { rid });
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            CAMLog.v(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
    }
}
