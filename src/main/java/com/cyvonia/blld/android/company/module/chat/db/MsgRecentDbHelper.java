/*
 * Keeps one per-user SQLite table holding the latest message for each (project, user) pair, which
 * is read back as the recent-conversations list. The save methods store either a ChatBean or the
 * first message of each Conversation. They replace the row only when the incoming time is not
 * older than the stored one. The update methods set the sendstate column to 1 or 2 by message id,
 * and the delete methods only set isdelete to "true". getRecentList reads the rows and fills in
 * display names from the app's user and project maps. All data methods are synchronized and run
 * inside a transaction; errors are logged, not thrown.
 */
package com.cyvonia.blld.android.company.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgRecentDbHelper extends SQLiteOpenHelper {
	public static final String TAG="respone msgrecent";
	/**
	 * Appended to the user id to form the database file name, so each user gets a separate
	 * database; for example, UID "42" opens "42msgrecent.db".
	 */
	public static final String DB_SUFFIX="msgrecent.db";
	/**
	 * No migration steps exist, so while DBVERSION stays 1 a database created earlier keeps the
	 * schema it was created with.
	 */
	public void  onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
	}

	public static final String RECENT_TB="recent";
	public static final String PROJECTID="projectid";
	public static final String USERID="userid";
	public static final String MSGID="msgid";
	public static final String SENDERID="senderid";
	public static final String SENDERTYPE="sendertype";
	public static final String TOID="toid";
	public static final String TOTYPE="totype";
	public static final String SENDTIME="sendtime";
	public static final String CONTENT="content";
	public static final String MSGTYPE="msgtype";

	/**
	 * Holds the text "true" or "false" produced by String.valueOf, and the queries compare against
	 * the same strings.
	 */
	public static final String ISCOME="iscome";
	/**
	 * The update methods write 1 for sent and 2 for failed, matching the sendstate values
	 * broadcast by MessageQoSEventImpl; the save methods copy the bean's own value.
	 */
	public static final String SENDSTATE="sendstate";
	public static final String CONVERSATIONTYPE="conversationtype";
	public static final String ISDELETE="isdelete";
	public static final String MEMO="memo";


	/**
	 * Used by getRecentList; values are looked up by column name, so the order here does not
	 * matter.
	 */
	private final String[] allColumns={PROJECTID,USERID,MSGID,SENDERID,SENDERTYPE,TOID,TOTYPE,SENDTIME,CONTENT,MSGTYPE,ISCOME,SENDSTATE,CONVERSATIONTYPE,ISDELETE,MEMO};

	/*
	 * 版本号固定
	 */
	private static final int DBVERSION=1;

	private String userid;

	public MsgRecentDbHelper(Context context,String UID){
		this(context,null,UID); 
	}
	public MsgRecentDbHelper(Context context,
			SQLiteDatabase.CursorFactory factory,String UID) {
		super(context, UID+DB_SUFFIX, factory, DBVERSION);
		this.userid=UID;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key (projectid, userid) lets db.replace overwrite the one row per
		// conversation; msgid is not a key, so it can repeat across rows.
		db.execSQL("CREATE table IF NOT EXISTS "+RECENT_TB+" ("
				+PROJECTID+" TEXT, "+USERID+" TEXT, "
				+MSGID+" TEXT, "
				+SENDERTYPE+" TEXT, "+SENDERID+" TEXT, "
				+TOID+" TEXT, "+TOTYPE+" TEXT, "
				+SENDTIME+" TEXT, "+CONTENT+" TEXT, "
				+ISCOME+" TEXT, "+MSGTYPE+" TEXT, "
				+SENDSTATE+" TEXT, "+CONVERSATIONTYPE+" TEXT, "
				+ISDELETE+" TEXT, "+MEMO+" TEXT, "			
				+"PRIMARY KEY ("+PROJECTID+","+USERID+")"
				+")");
	}
	/*
	 * 存储最新聊天记录
	 */
	public synchronized void saveRecent(ChatBean bean){
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null bean or an empty project id skips all writes but still commits the empty
			// transaction.
			if (bean!=null&&StringUtil.isNotEmpty(bean.projectId)) {
				Cursor cursor=db.query(RECENT_TB, new String[]{SENDTIME}, 
						PROJECTID+" =? and "+USERID+" =?", new String[]{bean.projectId,bean.getUserId()}, null, null, null);
				// A key match yields at most one row. It is overwritten only when the new
				// createTime is at least the stored sendtime: with 1000 stored, an incoming 900
				// keeps the old row, while 1000 or 1200 replaces it.
				if (cursor.getCount()>0) {
					while (cursor.moveToNext()) {
						long sendTime=cursor.getLong(cursor.getColumnIndex(SENDTIME));
						if (bean.createTime>=sendTime) {
							ContentValues values=new ContentValues();
							values.put(PROJECTID,bean.projectId);
							values.put(USERID,bean.getUserId());
							values.put(MSGID,bean.id);
							values.put(SENDERID,bean.from);
							values.put(SENDERTYPE,bean.fromType);
							values.put(TOID,bean.to);
							values.put(TOTYPE,bean.toType);
							values.put(SENDTIME,bean.createTime);
							values.put(CONTENT,bean.content);
							values.put(MSGTYPE,bean.type);
							values.put(ISCOME,bean.come);
							values.put(SENDSTATE,bean.sendState);
							values.put(CONVERSATIONTYPE,bean.conversationType);
							// Resetting the flag makes a conversation hidden by a delete method
							// appear again once a newer message is saved.
							values.put(ISDELETE,String.valueOf(false));
							values.put(MEMO,bean.memo);
							db.replace(RECENT_TB, null, values);
						}			
					}
				}else {
					// No stored row exists for this pair, so the message is inserted without a
					// time check.
					ContentValues values=new ContentValues();
					values.put(PROJECTID,bean.projectId);
					values.put(USERID,bean.getUserId());
					values.put(MSGID,bean.id);
					values.put(SENDERID,bean.from);
					values.put(SENDERTYPE,bean.fromType);
					values.put(TOID,bean.to);
					values.put(TOTYPE,bean.toType);
					values.put(SENDTIME,bean.createTime);
					values.put(CONTENT,bean.content);
					values.put(MSGTYPE,bean.type);
					values.put(ISCOME,bean.come);
					values.put(SENDSTATE,bean.sendState);
					values.put(CONVERSATIONTYPE,bean.conversationType);
					values.put(ISDELETE,String.valueOf(false));
					values.put(MEMO,bean.memo);
					db.replace(RECENT_TB, null, values);	
				}
				cursor.close();

			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			// Errors are only logged at verbose level; because setTransactionSuccessful was not
			// reached, endTransaction rolls the changes back.
			CAMLog.v(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
	}
	public synchronized void saveRecent(ArrayList<Conversation> data){
		SQLiteDatabase db=this.getWritableDatabase();
		try {
			db.beginTransaction();
			if (data!=null) {
				for (int i = 0,size=data.size(); i < size; i++) {
					Conversation conversaion=data.get(i);
					// Only the first message of each conversation is stored. Entries with an empty
					// project id or no messages are skipped.
					if (StringUtil.isNotEmpty(conversaion.projectId)&&conversaion.msgs!=null&&conversaion.msgs.size()>0) {
						ChatBean bean=conversaion.msgs.get(0);
						Cursor cursor=db.query(RECENT_TB, new String[]{SENDTIME}, 
								PROJECTID+" =? and "+USERID+" =?"
								, new String[]{conversaion.projectId,conversaion.userId}, null, null, null);
						// Uses the same time rule as the single-bean saveRecent, and also skips
						// beans whose id is empty.
						if (cursor.getCount()>0) {
							while (cursor.moveToNext()) {
								long sendTime=cursor.getLong(cursor.getColumnIndex(SENDTIME));
								if (bean.createTime>=sendTime) {
									if (StringUtil.isNotEmpty(bean.id)) {
										ContentValues values=new ContentValues();
										values.put(PROJECTID,bean.projectId);
										values.put(USERID,bean.getUserId());
										values.put(MSGID,bean.id);
										values.put(SENDERID,bean.from);
										values.put(SENDERTYPE,bean.fromType);
										// The recipient's type comes from the conversation.
										values.put(TOID,bean.to);
										values.put(TOTYPE,conversaion.toType);
										values.put(SENDTIME,bean.createTime);
										values.put(CONTENT,bean.content);
										values.put(MSGTYPE,bean.type);
										values.put(ISCOME,bean.come);
										values.put(SENDSTATE,bean.sendState);
										values.put(CONVERSATIONTYPE,bean.conversationType);
										values.put(ISDELETE,String.valueOf(false));
										values.put(MEMO,bean.memo);
										db.replace(RECENT_TB, null, values);
									}
								}			
							}
						}else {
							if (StringUtil.isNotEmpty(bean.id)) {
								ContentValues values=new ContentValues();
								values.put(PROJECTID,bean.projectId);
								values.put(USERID,bean.getUserId());
								values.put(MSGID,bean.id);
								values.put(SENDERID,bean.from);
								values.put(SENDERTYPE,bean.fromType);
								values.put(TOID,bean.to);
								values.put(TOTYPE,conversaion.toType);
								values.put(SENDTIME,bean.createTime);
								values.put(CONTENT,bean.content);
								values.put(MSGTYPE,bean.type);
								values.put(ISCOME,bean.come);
								values.put(SENDSTATE,bean.sendState);
								values.put(CONVERSATIONTYPE,bean.conversationType);
								values.put(ISDELETE,String.valueOf(false));
								values.put(MEMO,bean.memo);
								db.replace(RECENT_TB, null, values);	
							}
						}
						cursor.close();
					}
				}


			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
	}
	/*
	 * 更新聊天记录发送成功
	 */
	public synchronized void updateRecentHasSend(String msgid){
		// Matches rows by msgid. Each row keeps only the latest message, so an id that has since
		// been replaced by a newer one updates nothing.
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values=new ContentValues();
			values.put(SENDSTATE, Integer.valueOf(1));
			db.update(RECENT_TB,values, MSGID+" =?", new String[]{msgid});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		} finally {
			db.endTransaction();		
		}
	}
	/*
	 * 更新聊天记录发送失败
	 */
	public synchronized void updateRecentFailSend(String msgid){
		// Same msgid match as updateRecentHasSend, but writes the failed state 2.
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values=new ContentValues();
			values.put(SENDSTATE, Integer.valueOf(2));
			db.update(RECENT_TB,values, MSGID+" =?", new String[]{msgid});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * All ids are updated in one transaction. A null or empty list commits with no changes, and an
	 * error on any id rolls back the whole batch.
	 */
	public synchronized void updateRecentFailSend(ArrayList<String> ids){
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			if (ids!=null&&ids.size()>0) {
				for (String id : ids) {
					ContentValues values=new ContentValues();
					values.put(SENDSTATE, Integer.valueOf(2));
					db.update(RECENT_TB,values, MSGID+" =?", new String[]{id});
				}
			}	
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
	}
	/*
	 * 获取最新聊天记录	
	 */
	public synchronized ArrayList<Conversation> getRecentList(boolean isAll){
		// With isAll true, rows hidden by the delete methods are included; with false, only rows
		// whose isdelete is "false" are returned.
		SQLiteDatabase db=this.getReadableDatabase();
		ArrayList<Conversation> conversations=new ArrayList<>();

		// Display fields come from BLApp's in-memory maps. A row with no matching user or project
		// leaves those fields unset.
		HashMap<String, UserBean> map=BLApp.getInstance().getUserMap();
		HashMap<String, ProjectBean> projectMap=BLApp.getInstance().getProjectMap();
		String userId=BLApp.getInstance().getSelfUser().id;
		db.beginTransaction();
		try {
			Cursor cursor=null;
			if(isAll)
				cursor=db.query(RECENT_TB, allColumns, null,null, null, null, null);
			else
				cursor=db.query(RECENT_TB, allColumns, ISDELETE+" =?",new String[]{String.valueOf(false)}, null, null, null);
			while (cursor.moveToNext()) {
				Conversation conversaion =new Conversation();	
				conversaion.projectId=cursor.getString(cursor.getColumnIndex(PROJECTID));
				conversaion.userId=cursor.getString(cursor.getColumnIndex(USERID));
				conversaion.id= cursor.getString(cursor.getColumnIndex(MSGID));
				conversaion.conversationType= cursor.getInt(cursor.getColumnIndex(CONVERSATIONTYPE));
				conversaion.from= cursor.getString(cursor.getColumnIndex(SENDERID));
				conversaion.fromType=cursor.getString(cursor.getColumnIndex(SENDERTYPE));
				conversaion.to= cursor.getString(cursor.getColumnIndex(TOID));
				conversaion.toType= cursor.getString(cursor.getColumnIndex(TOTYPE));
				conversaion.type= cursor.getInt(cursor.getColumnIndex(MSGTYPE));
				conversaion.createTime= cursor.getLong(cursor.getColumnIndex(SENDTIME));
				conversaion.content= cursor.getString(cursor.getColumnIndex(CONTENT));
				conversaion.come= cursor.getInt(cursor.getColumnIndex(ISCOME));
				conversaion.sendState=cursor.getInt(cursor.getColumnIndex(SENDSTATE));
				conversaion.conversationType=cursor.getInt(cursor.getColumnIndex(CONVERSATIONTYPE));

				// userType is the other party's type. If the message was sent by the signed-in
				// user, it takes toType; otherwise it takes fromType. For example, from equal to
				// the self id with toType "2" gives userType "2".
				if (StringUtil.isNotEmpty(conversaion.from)) {
					if (conversaion.from.equals(userId)) {
						conversaion.userType=conversaion.toType;
					}else {
						conversaion.userType=conversaion.fromType;
					}
				}
				UserBean user=map.get(conversaion.userId);
				if (user!=null) {
					conversaion.userName=StringUtil.isNotEmpty(user.name)?user.name:"";
					conversaion.headFileId=StringUtil.isNotEmpty(user.headerfileid)?user.headerfileid:"";
				}
				ProjectBean project=projectMap.get(conversaion.projectId);
				if (project!=null) {
					conversaion.projectName=StringUtil.isNotEmpty(project.projectname)?project.projectname:"";
					conversaion.bookNumber=StringUtil.isNotEmpty(project.booknumber)?project.booknumber:"";
				}
				conversations.add(conversaion);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			// If an exception occurs mid-scan, the conversations read so far are still returned.
			CAMLog.v(TAG, e.toString());
		} finally{
			db.endTransaction();
		}
		return conversations;
	}
	/*
	 * 删除最新聊天
	 */
	public synchronized void delRecent(String projectId,String userId){
		// Soft delete: the row stays, so later saves still compare against its sendtime and clear
		// the flag.
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values=new ContentValues();
			values.put(ISDELETE, String.valueOf(true));
			db.update(RECENT_TB, values, PROJECTID+" =? and "+USERID+" =?",new String[]{projectId,userId});
			
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		} finally{
			db.endTransaction();
		}
	}
	/*
	 * 删除最新聊天记录
	 */
	public synchronized void delRecentMsg(String projectId,String userId,String msgId){
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values=new ContentValues();
			values.put(ISDELETE, String.valueOf(true));
			// Hides the row only when its stored latest msgid equals msgId.
			db.update(RECENT_TB, values, PROJECTID+" =? and "+USERID+" =? and "+MSGID+" =?",new String[]{projectId,userId,msgId});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		} finally{
			db.endTransaction();
		}
	}
	/*
	 * 删除最新聊天记录
	 */
	public synchronized void delRecentMsg(String projectId){
		SQLiteDatabase db=this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values=new ContentValues();
			values.put(ISDELETE, String.valueOf(true));
			// Hides the rows of every user in this project.
			db.update(RECENT_TB, values, PROJECTID+" =?",new String[]{projectId});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		} finally{
			db.endTransaction();
		}
	}

}
