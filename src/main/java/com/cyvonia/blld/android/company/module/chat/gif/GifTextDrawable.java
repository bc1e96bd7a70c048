package com.cyvonia.blld.android.company.module.chat.gif;

import android.graphics.drawable.AnimationDrawable;

/**
 * 文本中的动态表情
 */
public class GifTextDrawable extends AnimationDrawable {
}
