/*
 * Turns chat message text into styled text for a TextView. Bracketed tokens found in
 * ChatUtils.faceMap become scaled bitmap ImageSpans, and web addresses, domain names and IPv4
 * addresses become CustomUrlSpan links. setSpannableText goes through getShowCharSequence, which
 * returns a cached result for a known message id or else converts the text and stores it. The
 * cache is static, so every instance shares it until clearMsgCache empties it.
 */
package com.cyvonia.blld.android.company.module.chat.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.chat.utils.CustomUrlSpan;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetGifText {
	private Context context;

	private Object lock = new Object();
	private boolean mAllowLoad = true;
	private boolean firstLoad = true;
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	/**
	 * Exclusive upper bound on a face token's length including brackets: "[ab]" (4 chars)
	 * qualifies, a 7-char token does not.
	 */
	public static final int Face_Text_MaxLength = 7;
	/**
	 * Matches "[" plus at least one non-whitespace character up to the nearest "]", so "[a][b]"
	 * yields two tokens.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

	private static List<GifObj> gifList = new ArrayList();
	private static HashMap<String, CharSequence> msgCache = new HashMap<String, CharSequence>();

	public SetGifText(Context context) {
		this.context = context;
	}

	public void restore() {
		mAllowLoad = true;
		firstLoad = true;
	}

	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}

	public void unlock() {
		mAllowLoad = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * A range whose start exceeds its stop is ignored and the previous limits stay; equal values
	 * are accepted.
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
	}

	/**
	 * Renders the same way as the three-argument overload, reusing the cached result when MsgID
	 * was seen before.
	 */
	public void setSpannableText(final TextView textView, String str,
			final String MsgID, final int position, final ListView listView) {
		CharSequence cs = getShowCharSequence(MsgID, str);
		textView.setText(cs);
	}

	public void setSpannableText(final TextView textView, String str,
			final String MsgID) {
		CharSequence cs = getShowCharSequence(MsgID, str);
		textView.setText(cs);
	}

	private CharSequence convertNormalStringToSpannableString(String text) {

		String temp = text;
		// A message that both starts with "[" and ends with "]" gets one trailing space before
		// matching, so the spanned text is one character longer than the input; text must not be
		// null.
		if (text.startsWith("[") && text.endsWith("]")) {
			temp = text + " ";
		}
		SpannableString spannableString = SpannableString.valueOf(temp);
		Matcher matcher = EMOTION_URL.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group(0);

			int start = matcher.start();
			int end = matcher.end();
			if ((end - start) < Face_Text_MaxLength) {
				if (ChatUtils.faceMap.containsKey(key)) {

					// faceMap gives an int key into faceDrawableMap; a token with no bitmap there
					// stays plain text.
					int k2 = ChatUtils.faceMap.get(key);

					Bitmap bitmap = ChatUtils.faceDrawableMap.get(k2);

					if (bitmap != null) {

						new BitmapDrawable(bitmap);

						int width = bitmap.getWidth();
						int H = bitmap.getHeight();
						// Integer arithmetic scales both sides by 99/112: a 112x56 bitmap becomes
						// 99x49, since 56*99=5544 and 5544/112 truncates from 49.5 to 49.
						int newWidth = width * 99 / 112;
						int newH = H * 99 / 112;
						Matrix matrix = new Matrix();
						float scaleWidht = ((float) newWidth / width);
						float scaleHeight = ((float) newH / H);
						Bitmap resizedBitmap = null;
						matrix.postScale(scaleWidht, scaleHeight);
						resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
								H, matrix, true);

						// The span covers the whole token including brackets, so the image is
						// drawn in place of that text, bottom-aligned on the line.
						spannableString
								.setSpan(new ImageSpan(context, resizedBitmap, ImageSpan.ALIGN_BOTTOM),
										start, end,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		// Verbose-mode pattern compiled on each call. It matches an ftp, http or https address, a
		// dotted host ending in a listed ending or any two lowercase letters, or an IPv4 address
		// with parts 0-255. Then comes an optional port up to 65535 and an optional path that
		// cannot end in !.,? so trailing punctuation stays outside the link.
		Pattern p = Pattern.compile(
				// Turn on extended mode - Pattern.COMMENTS 启用注释
				"(?x:                                                \n" +
				"  (?:                                               \n" +
				"    (?: ftp | http s? ): // [-\\w]+(\\.\\w[-\\w]*)+ \n" +
				"   |                                                \n" +
				"    (?:(?i:[a-z0-9]|[a-z0-9][-a-z0-9]*[a-z0-9])\\.)+(?x-i:com\\b        \n" +
				"     |edu\\b        \n" +
				"     |biz\\b        \n" +
				"     |in(?:t|fo)\\b \n" +
				"     |mil\\b        \n" +
				"     |net\\b        \n" +
				"     |org\\b        \n" +
				"     |[a-z][a-z]\\b \n" +
				")                   \n" +
				"                                \n" +
				"   |                                                \n" +
				"    (?:((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?))                                \n" +
				"  )                                                 \n" +
				"  (?: : (?:                          \n" +
				// 端口号
				"  [0-5]?[0-9]{1,4}           \n" +
				"  |                          \n" +
				// 端口号
				"  6(?:                       \n" +
				"     [0-4][0-9]{3}           \n" +
				"     |                       \n" +
				"     5(?:                    \n" +
				"        [0-4][0-9]{2}        \n" +
				"        |                    \n" +
				"        5(?:                 \n" +
				"           [0-2][0-9]        \n" +
				"           |                 \n" +
				"           3[0-5]            \n" +
				"         )                   \n" +
				"      )                      \n" +
				"   )                         \n" +
				") )?                             \n" +
				// 请求参数
				"  (?: /[^;:\"'<>()\\[\\]{}\\s\\x7F-\\xFF!.,?]*([!.,?]+[^;:\"'<>()\\[\\]{}\\s\\x7F-\\xFF!.,?]+)*)?                            \n" +
				")");
		Matcher m = p.matcher(spannableString);
		while (m.find()) {
			String s1 = m.group(0);
			if (!StringUtil.isEmpty(s1)) {
				int start = m.start();
				int end = m.end();
				spannableString.setSpan(new CustomUrlSpan(s1), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	private CharSequence getShowCharSequence(String MsgID, String str) {
		// A cached id wins even if str differs from the text first converted under that id.
		if (msgCache.containsKey(MsgID)) {
			return msgCache.get(MsgID);
		}
		CharSequence charSequence = convertNormalStringToSpannableString(str);
		// A null id is never stored, so such messages are converted again on every call.
		if (MsgID != null) {
			msgCache.put(MsgID, charSequence);
		}
		return charSequence;
	}

	public void clearMsgCache() {
		gifList.clear();
		msgCache.clear();
	}

	class facePos {
		int start = 0;
		int end = 0;
		int index = 0;

		public facePos(int start, int end, int index) {
			this.start = start;
			this.end = end;
			this.index = index;
		}
	}
}
