/*
 * Holds one chat message as received or sent: sender and receiver, content, an optional voice,
 * repair, purchase, file or picture payload, and the send and read state. The two getters pick the
 * other party of the conversation. When from is the signed-in user's id or "0" they return the
 * receiver side, otherwise the sender side.
 */
package com.cyvonia.blld.android.company.module.chat.bean;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.Serializable;

public class ChatBean implements Serializable {

    public String id;		// msgId
    public long createTime;		// 创建时间
    public String from;	// 发送者
    public String fromType;	// 发送者类型
    public String to;	// 接收者
    public String toType;	// 接收者类型
    public String content;	// 内容
    public int type;		// 类型
    public String userHeadFileId;	// 用户头像
    public String userName; // 用户名称

    public PicInfo picInfo;

    public VoiceBean voice;	// 语音
    public RepairBean repair;	// 报修单
    public PurchaseBean purchase;	// 采购单
    public FileBean file;	// 附件

    public String projectId;	//当前工程

    public int sendState = 0;	// 消息发送状态（0：发送中，1：发送失败，2：发送成功，3：发送已接收，4：阅读，5：已删除）
    public int come = 1;	// 消息的流向	1：接收		2：发送
    public boolean read = true;	// 未读，已读

    /**
     * Defaults to true; VoicePlayClickListener treats false as not yet played, and flips it and
     * saves the message on first playback.
     */
    public boolean listen = true;  // 未听，已听
    public int mute = 0;	// 免打扰

    /**
     * Example: with self id "u1", from "u1" and to "u2" gives "u2"; from "u3" gives "u3"; an empty
     * from gives "".
     */
    public String getUserId(){
        if(StringUtil.isNotEmpty(from)){
            if(from.equals(BLApp.getInstance().getSelfUser().id) || from.equals("0"))
                return to;
            else
                return from;
        }else {
            return "";
        }
    }

    /**
     * Same choice as getUserId, applied to the type fields, so the id and the type always come
     * from the same side.
     */
    public String getUserType(){
        if(StringUtil.isNotEmpty(from)){
            if(from.equals(BLApp.getInstance().getSelfUser().id)|| from.equals("0"))
                return toType;
            else
                return fromType;
        }else{
            return "";
        }
    }

    public int conversationType = 0;

    public String memo = "";
}
