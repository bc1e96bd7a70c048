/*
 * Records chat voice messages and reports progress through a handler. VoiceRecorder owns one
 * MediaRecorder at a time. startRecording discards any earlier recording, starts AMR output into
 * the upload directory and schedules a 100 ms tick. The tick posts volume or countdown messages
 * until stopRecoding or discardRecording clears the recording flag. VoiceUtil bundles the recorder
 * with a screen-dim wake lock and eight volume images.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cyvonia.blld.android.company.file.utils.FileUtils;

import java.io.File;

/**
 * Voice recording for the chat. The handler gets what = volume level 0..7 while recording,
 * arg1 1 with arg2 = seconds left in the last 10 s, and arg1 2 when the maximum length is reached.
 */
public class VoiceUtil {

    public VoiceRecorder voiceRecorder;
    public PowerManager.WakeLock wakeLock;
    /** 音量等级图，由弱到强 */
    public Drawable[] micImages = new Drawable[8];

    public VoiceUtil(Context context, Handler micImageHandler) {
        voiceRecorder = new VoiceRecorder(micImageHandler);
        // The wake lock is only created here; nothing in this class acquires or releases it.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "blld:voice");
        for (int i = 0; i < micImages.length; i++) {
            // Alpha grows as 60 + 27 * i, from 60 at level 0 to 249 at level 7, staying within
            // 255.
            micImages[i] = new ColorDrawable(Color.argb(60 + i * 27, 0x4c, 0xaf, 0x50));
        }
    }

    public static class VoiceRecorder {
        /** 开始提示剩余秒数的时间 */
        private static final int REST_HINT_SECONDS = 10;
        private final Handler handler;
        private MediaRecorder recorder;
        private boolean recording;
        private boolean prepareStop;
        private long startTime;
        private String voiceFilePath;

        public VoiceRecorder(Handler handler) {
            this.handler = handler;
        }

        /**
         * Records AMR into the upload directory; fileName null gives "<ms>.amr".
         */
        public void startRecording(String fileName, Context context) throws Exception {
            // Starting again stops the previous recorder and deletes its file.
            discardRecording();
            if (fileName == null) {
                fileName = System.currentTimeMillis() + ".amr";
            }
            voiceFilePath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir) + File.separator + fileName;
            recorder = new MediaRecorder();
            // MediaRecorder needs the source set before the output format and the format before
            // the encoder. prepare must come after the output file is set and before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(voiceFilePath);
            recorder.prepare();
            recorder.start();
            recording = true;
            prepareStop = false;
            // elapsedRealtime keeps the measured length unaffected by wall-clock changes.
            startTime = SystemClock.elapsedRealtime();
            handler.postDelayed(tick, 100);
        }

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!recording) {
                    return;
                }
                Message msg = new Message();
                // When time is up, one arg1 2 message is sent and the tick is not posted again.
                if (getRestSeconds() <= 0) {
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                    return;
                }
                // In the last ten seconds, countdown messages replace volume levels, and their
                // what stays 0.
                if (hasTowardsMax()) {
                    msg.arg1 = 1;
                    msg.arg2 = getRestSeconds();
                } else {
                    // getMaxAmplitude gives the peak since the last call, up to 32767. A peak of
                    // 16384 maps to 16384 * 8 / 32768 = 4, and min keeps the top value at 7.
                    msg.what = Math.min(7, recorder.getMaxAmplitude() * 8 / 32768);
                }
                handler.sendMessage(msg);
                handler.postDelayed(this, 100);
            }
        };

        /**
         * Stops and returns the length in seconds.
         */
        public int stopRecoding() throws Exception {
            // The flag is cleared and the tick removed first, so a pending tick cannot read the
            // recorder after it is released.
            recording = false;
            handler.removeCallbacks(tick);
            if (recorder == null) {
                return 0;
            }
            try {
                // If stop throws, the recorder is still released, and the exception reaches the
                // caller without a length.
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
            // The length is in whole seconds, truncated and capped at the maximum: 2.9 s gives 2.
            return (int) Math.min(ChatUtils.VOICE_MAX_DURATION_SECOND,
                    (SystemClock.elapsedRealtime() - startTime) / 1000);
        }

        public void discardRecording() {
            if (recorder != null) {
                try {
                    stopRecoding();
                } catch (Exception e) {
                }
                // The file is deleted only when a recorder was still open.
                if (voiceFilePath != null) {
                    new File(voiceFilePath).delete();
                }
            }
            recording = false;
        }

        public boolean isRecording() {
            return recording;
        }

        public boolean isPrepareStop() {
            return prepareStop;
        }

        /**
         * Each startRecording resets this to false, and this class never reads it otherwise.
         */
        public void setPrepareStop(boolean prepareStop) {
            this.prepareStop = prepareStop;
        }

        public boolean hasTowardsMax() {
            return getRestSeconds() <= REST_HINT_SECONDS;
        }

        /**
         * Elapsed time is truncated, so 49.9 s counts as 49. The result turns negative once the
         * limit has passed, which hasTowardsMax still treats as near the end.
         */
        public int getRestSeconds() {
            return ChatUtils.VOICE_MAX_DURATION_SECOND
                    - (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        }

        public String getVoiceFilePath() {
            return voiceFilePath;
        }
    }
}
