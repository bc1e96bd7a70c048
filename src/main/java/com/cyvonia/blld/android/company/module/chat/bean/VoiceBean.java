/*
 * Describes the audio of one voice message; playback uses path when set, otherwise the
 * fileId-based file, and status tracks the transfer.
 */
package com.cyvonia.blld.android.company.module.chat.bean;

import java.io.Serializable;

public class VoiceBean implements Serializable {

	private static final long serialVersionUID = -2253473305452337598L;
	public int length;		// 音频时长
	public String path;		// 音频路径
	public long progress;	// 进度
	public int status; 		// 语音文件状态 1:发送接收中、0:发送接收成功、-1:失败
	public String name;	// 音频名称
	public String fileId;	// 音频文件ID
	public String recordId;	// 服务器主键Id
}
