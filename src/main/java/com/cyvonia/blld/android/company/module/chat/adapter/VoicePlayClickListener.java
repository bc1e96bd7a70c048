/*
 * Plays the audio of one voice chat message when its bubble is clicked, and stops it on a second
 * click. onClick finds the local file, either from the voice path or from the file id plus ".amr",
 * and then plays it through playVoice or starts a download. playVoice drives a MediaPlayer and the
 * icon animation, and stopPlayVoice undoes both. The static isPlaying and currentPlayListener
 * flags and ChatUtils.playMsgId are shared by every instance, so starting one message first stops
 * whichever listener is playing.
 */
package com.cyvonia.blld.android.company.module.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.module.chat.task.DownloadVoiceTask;
import com.cyvonia.blld.android.company.module.chat.task.ReadVoiceTask;
import com.cyvonia.blld.android.company.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;

/**
 * 播放语音
 */
public class VoicePlayClickListener implements View.OnClickListener,
		JsonConst, ConstantField {

	private static final String TAG = "respone voice click";
	ChatBean message;
	VoiceBean voiceBody;
	ImageView iv_read_status;
	private BaseAdapter adapter;
	ImageView voiceIconView;
	Activity activity;

	private AnimationDrawable voiceAnimation = null;
	MediaPlayer mediaPlayer = null;
	/**
	 * Shared by all instances; set in playVoice just before start and cleared in stopPlayVoice.
	 */
	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;

	public VoicePlayClickListener(ChatBean message,
								  ImageView v, ImageView iv_read_status, ChatAdapter adapter,
								  Activity activity) {
		this.message = message;
		voiceBody = message.voice;
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		voiceIconView = v;
		this.activity = activity;
	}

	/**
	 * Expects showAnimation to have run, since voiceAnimation is only assigned there. Resets the
	 * icon, releases any player, clears the shared flags and refreshes the adapter so the list
	 * redraws without the playing state.
	 */
	public void stopPlayVoice() {
		voiceAnimation.stop();
		// 恢复原图
		if (ChatUtils.isChatTo(message.from)) {
			voiceIconView.setImageResource(R.drawable.chat_voice_l0);
		} else {
			voiceIconView.setImageResource(R.drawable.chat_voice_r0);
		}
		// stop play voice
		if (null != mediaPlayer) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
		// Clears the shared pointer only when it still points to this listener, so a newer
		// playback that has already taken it over is left alone.
		if (currentPlayListener == this) {
			currentPlayListener = null;
		}
		ChatUtils.playMsgId = null;
		adapter.notifyDataSetChanged();
	}

	public void playVoice(String filePath) {
		// A missing file returns silently, with no toast and no state change.
		if (!(new File(filePath).exists())) {
			return;
		}

		// First playback only: marks the message listened, persists it, redraws, and hands its id
		// to ReadVoiceTask; later plays skip all of this.
		if(!message.listen){
			message.listen=true;

			SaveMsgTask task=new SaveMsgTask(null);
			task.saveMsg(message);

			adapter.notifyDataSetChanged();
			new ReadVoiceTask(activity,null,null).read(message.id);
		}

		// Set before preparing so the id is known while playing; the catch block clears it again
		// if playback cannot start.
		ChatUtils.playMsgId = message.id;

		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(final MediaPlayer mp) {

					// Runs 500 ms after completion. The identity check makes the callback do
					// nothing when stopPlayVoice has already released the player or a newer one
					// has replaced it.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mediaPlayer != mp) {
								return;
							}
							// Releasing and nulling first means stopPlayVoice skips calling stop
							// on a finished player.
							mediaPlayer.release();
							mediaPlayer = null;

							stopPlayVoice();// stop animation
						}
					}, 500);

				}

			});
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();

			// 隐藏红点
			if (StringUtil.isNotEmpty(message.from)) {
				if (iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
					iv_read_status.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			ChatUtils.playMsgId = null;
			T.showShort(BLApp.getInstance(), "语音播放失败");
		}
	}

	// show the voice playing animation
	private void showAnimation() {

		if (ChatUtils.isChatTo(message.from)) {
			// Loads an animation-list resource, so the drawable read back below is an
			// AnimationDrawable; the isChatTo choice matches the one stopPlayVoice uses to restore
			// the still icon.
			voiceIconView.setImageResource(R.anim.voice_from_icon);
		} else {
			voiceIconView.setImageResource(R.anim.voice_to_icon);
		}
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// Clicking the message that is already playing only stops it, like a toggle; clicking
			// another message stops the current one and falls through to play this one.
			if (ChatUtils.playMsgId != null
					&& ChatUtils.playMsgId.equals(message.id)) {
				currentPlayListener.stopPlayVoice();
				return;
			}
			currentPlayListener.stopPlayVoice();
		}

		File file = null;
		if (StringUtil.isNotEmpty(voiceBody.path)) {
			file = new File(voiceBody.path);
		} else {
			// With no stored path the file is looked up as the directory plus fileId plus ".amr";
			// e.g. fileId "abc" gives ".../abc.amr".
			file = new File(FileUtils.getWaitUpImagePathDir(FileUtils.imgPathDir)
					+ java.io.File.separator
					+ voiceBody.fileId + ".amr");
		}
		if (file.exists() && file.isFile()) {
			playVoice(file.getPath());
		} else {
			// This method does not itself start playback after the download; the toast is the only
			// feedback until the file exists and the bubble is clicked again.
			T.showShort(BLApp.getInstance(),"正在下载，请稍候...");
			// is download voice file
			new DownloadVoiceTask().executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), voiceBody.fileId);
		}
	}

}
