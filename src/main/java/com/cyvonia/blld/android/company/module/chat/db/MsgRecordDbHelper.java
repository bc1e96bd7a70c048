/*
 * Stores chat messages in one table per user database. Whole messages are written by id with
 * replace, read back a page at a time for one project and peer, and single columns (send state,
 * read, listened, time) are updated in place. Errors raised by queries and writes are logged and
 * swallowed, so callers get an empty set or list, a zero count or no change instead of an
 * exception. All database access runs under the helper's lock, so calls from several threads run
 * one at a time.
 */
package com.cyvonia.blld.android.company.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.utils.CAMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 聊天消息本地记录，每个用户一个库文件（如 "u1msgrecord.db"），一条消息一行，以消息id为主键。
 * userid 列存会话对方（ChatBean.getUserId()）。
 */
public class MsgRecordDbHelper extends SQLiteOpenHelper {
	public static final String TAG = "respone msgrecord";
	public static final String DB_SUFFIX = "msgrecord.db";
	private static final int DBVERSION = 1;

	public static final String RECORD_TB = "record";
	public static final String ID = "id";
	public static final String PROJECTID = "projectid";
	public static final String USERID = "userid";
	public static final String SENDERID = "senderid";
	public static final String SENDERTYPE = "sendertype";
	public static final String TOID = "toid";
	public static final String TOTYPE = "totype";
	public static final String SENDTIME = "sendtime";
	public static final String CONTENT = "content";
	public static final String MSGTYPE = "msgtype";
	public static final String ISCOME = "iscome";
	public static final String SENDSTATE = "sendstate";
	public static final String ISREAD = "isread";
	public static final String ISLISTEN = "islisten";
	public static final String MUTE = "mute";
	public static final String CONVERSATIONTYPE = "conversationtype";
	public static final String MEMO = "memo";

	/**
	 * This order fixes the cursor indices read in getMsg; USERID is left out, so index 2 is
	 * SENDERID, and adding or moving a column means updating those indices.
	 */
	private final String[] allColumns = {ID, PROJECTID, SENDERID, SENDERTYPE, TOID, TOTYPE, SENDTIME,
			CONTENT, MSGTYPE, ISCOME, SENDSTATE, ISREAD, ISLISTEN, MUTE, CONVERSATIONTYPE, MEMO};

	public MsgRecordDbHelper(Context context, String UID) {
		// The file name is the UID followed by DB_SUFFIX, so messages of different users never
		// share a table.
		super(context, UID + DB_SUFFIX, null, DBVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SENDTIME is INTEGER, so ordering by it is numeric; the read and listen booleans are kept
		// as 0 or 1.
		db.execSQL("CREATE table IF NOT EXISTS " + RECORD_TB + " ("
				+ ID + " TEXT PRIMARY KEY, " + PROJECTID + " TEXT, " + USERID + " TEXT, "
				+ SENDERID + " TEXT, " + SENDERTYPE + " TEXT, " + TOID + " TEXT, " + TOTYPE + " TEXT, "
				+ SENDTIME + " INTEGER, " + CONTENT + " TEXT, " + MSGTYPE + " INTEGER, "
				+ ISCOME + " INTEGER, " + SENDSTATE + " INTEGER, " + ISREAD + " INTEGER, "
				+ ISLISTEN + " INTEGER, " + MUTE + " INTEGER, " + CONVERSATIONTYPE + " INTEGER, "
				+ MEMO + " TEXT)");
	}

	/**
	 * Only version 1 exists; raising DBVERSION without code here leaves existing tables unchanged,
	 * since the create statement does not run again on an existing file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private ContentValues toValues(ChatBean bean) {
		ContentValues values = new ContentValues();
		values.put(ID, bean.id);
		values.put(PROJECTID, bean.projectId);
		values.put(USERID, bean.getUserId());
		values.put(SENDERID, bean.from);
		values.put(SENDERTYPE, bean.fromType);
		values.put(TOID, bean.to);
		values.put(TOTYPE, bean.toType);
		values.put(SENDTIME, bean.createTime);
		values.put(CONTENT, bean.content);
		values.put(MSGTYPE, bean.type);
		values.put(ISCOME, bean.come);
		values.put(SENDSTATE, bean.sendState);
		values.put(ISREAD, bean.read ? 1 : 0);
		values.put(ISLISTEN, bean.listen ? 1 : 0);
		values.put(MUTE, bean.mute);
		values.put(CONVERSATIONTYPE, bean.conversationType);
		values.put(MEMO, bean.memo);
		return values;
	}

	/*
	 * 存储一条消息（同id覆盖）
	 */
	public synchronized void saveMsg(ChatBean bean) {
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		list.add(bean);
		saveMsgList(list);
	}

	/**
	 * All rows go in one transaction: replace overwrites a row with the same id, null beans and
	 * beans with a null id are skipped, and an exception before setTransactionSuccessful rolls
	 * back the whole batch.
	 */
	public synchronized void saveMsgList(ArrayList<ChatBean> list) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ChatBean bean : list) {
				if (bean != null && bean.id != null) {
					db.replace(RECORD_TB, null, toValues(bean));
				}
			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the ids already stored for one project and peer, or an empty set on error.
	 */
	public synchronized Set<String> getMsgIdSet(String projectId, String userId) {
		Set<String> set = new HashSet<String>();
		try {
			Cursor cursor = getReadableDatabase().query(RECORD_TB, new String[]{ID},
					PROJECTID + " =? and " + USERID + " =?", new String[]{projectId, userId},
					null, null, null);
			while (cursor.moveToNext()) {
				set.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}
		return set;
	}

	/**
	 * 一页消息：从最新一条往前跳过 offset 条，取 limit 条，按时间升序返回
	 */
	public synchronized List<ChatBean> getMsg(String projectId, String userId, int offset, int limit) {
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		HashMap<String, UserBean> userMap = BLApp.getInstance().getUserMap();
		try {
			// Pages newest first and then reverses: with offset 20 and limit 10 it takes the 21st
			// to 30th newest messages and returns them oldest first.
			Cursor cursor = getReadableDatabase().query(RECORD_TB, allColumns,
					PROJECTID + " =? and " + USERID + " =?", new String[]{projectId, userId},
					null, null, SENDTIME + " DESC", offset + "," + limit);
			while (cursor.moveToNext()) {
				ChatBean bean = new ChatBean();
				bean.id = cursor.getString(0);
				bean.projectId = cursor.getString(1);
				bean.from = cursor.getString(2);
				bean.fromType = cursor.getString(3);
				bean.to = cursor.getString(4);
				bean.toType = cursor.getString(5);
				bean.createTime = cursor.getLong(6);
				bean.content = cursor.getString(7);
				bean.type = cursor.getInt(8);
				bean.come = cursor.getInt(9);
				bean.sendState = cursor.getInt(10);
				bean.read = cursor.getInt(11) == 1;
				bean.listen = cursor.getInt(12) == 1;
				bean.mute = cursor.getInt(13);
				bean.conversationType = cursor.getInt(14);
				bean.memo = cursor.getString(15);
				// Sender name and head file id come from the app's cached user map and stay unset
				// for unknown senders.
				UserBean user = userMap.get(bean.from);
				if (user != null) {
					bean.userName = user.name;
					bean.userHeadFileId = user.headerfileid;
				}
				list.add(bean);
			}
			cursor.close();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * Any value that is not a Long is cast to Integer, so callers must pass an Integer or a Long.
	 */
	private synchronized void update(String column, Object value, String where, String[] args) {
		ContentValues values = new ContentValues();
		if (value instanceof Long) {
			values.put(column, (Long) value);
		} else {
			values.put(column, (Integer) value);
		}
		try {
			getWritableDatabase().update(RECORD_TB, values, where, args);
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}
	}

	public void updateMsgHasSend(String id) {
		// The update helpers write send state 1 for sent and 2 for failed.
		update(SENDSTATE, 1, ID + " =?", new String[]{id});
	}

	public void updateMsgSendFail(String id) {
		update(SENDSTATE, 2, ID + " =?", new String[]{id});
	}

	/**
	 * Each id is updated in its own statement without a transaction; holding the lock keeps other
	 * calls out until all of them are done.
	 */
	public synchronized void updateMsgListSendFail(ArrayList<String> ids) {
		if (ids != null) {
			for (String id : ids) {
				updateMsgSendFail(id);
			}
		}
	}

	public void updateMsgVoiceHasListen(String id) {
		update(ISLISTEN, 1, ID + " =?", new String[]{id});
	}

	public void updateMsgTime(String id, long time) {
		update(SENDTIME, time, ID + " =?", new String[]{id});
	}

	/*
	 * 会话消息置为已读
	 */
	public void updateMsgRead(String projectId, String userId) {
		// Marks every message of the conversation read, whichever side sent it.
		update(ISREAD, 1, PROJECTID + " =? and " + USERID + " =?", new String[]{projectId, userId});
	}

	/**
	 * 未读消息数；projectId 为空时统计全部
	 */
	public synchronized int getNoReadCount(String projectId, String userId) {
		int count = 0;
		try {
			// With a null projectId, userId is ignored and unread rows of all projects and peers
			// are counted.
			Cursor cursor = projectId == null
					? getReadableDatabase().rawQuery("SELECT count(*) FROM " + RECORD_TB + " WHERE "
							+ ISREAD + " =0", null)
					: getReadableDatabase().rawQuery("SELECT count(*) FROM " + RECORD_TB + " WHERE "
							+ ISREAD + " =0 and " + PROJECTID + " =? and " + USERID + " =?",
							new String[]{projectId, userId});
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}
		return count;
	}

	/*
	 * 删除项目的全部消息
	 */
	public synchronized void delMsgByProject(String projectId) {
		try {
			// Removes the project's messages for every peer.
			getWritableDatabase().delete(RECORD_TB, PROJECTID + " =?", new String[]{projectId});
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}
	}
}
