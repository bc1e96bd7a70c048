/*
 * Builds one form row from the customform_plugin_text layout: a title of fixed pixel width
 * followed either by a read-only TextView or by an EditText. Each constructor calls initView
 * first, which inflates the layout and binds the four child views, then hides whichever content
 * view the row does not use. The editable flag set there decides where setContent writes and
 * getText reads. adaptiveText shrinks the read-only text after layout so it fits one line.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;

/**
 * 大表单文本控件：标题加只读内容，或标题加输入框
 */
public class FormTextView extends RelativeLayout {

	private TextView tv_title, tv_content;
	private EditText et_content;
	private View line;
	/**
	 * True only for rows built by the input constructors; setContent and getText then use
	 * et_content instead of tv_content.
	 */
	private boolean editable;

	/**
	 * 只读行。showLine 显示顶部分隔线；showContent 为 false 时只显示标题（如“处理过程”）
	 */
	public FormTextView(Context context, String title, int titleWidth, boolean showLine, boolean showContent) {
		super(context);
		initView(context, title, titleWidth);
		// Read-only rows never show the input box; the separator and content visibility come from
		// the flags.
		et_content.setVisibility(View.GONE);
		line.setVisibility(showLine ? View.VISIBLE : View.GONE);
		tv_content.setVisibility(showContent ? View.VISIBLE : View.GONE);
	}

	public FormTextView(Context context, String title, int titleWidth, boolean showLine) {
		this(context, title, titleWidth, showLine, true);
	}

	/**
	 * 单行输入
	 */
	public FormTextView(Context context, String title, String hint, int titleWidth) {
		this(context, title, hint, titleWidth, false);
	}

	/**
	 * 输入行，multiLine 为 true 时可输入多行
	 */
	public FormTextView(Context context, String title, String hint, int titleWidth, boolean multiLine) {
		super(context);
		initView(context, title, titleWidth);
		editable = true;
		tv_content.setVisibility(View.GONE);
		et_content.setHint(hint);
		if (multiLine) {
			et_content.setSingleLine(false);
			et_content.setMinLines(3);
			// With at least three lines the box is taller than its text, so top-start gravity
			// keeps the text at the top instead of centred.
			et_content.setGravity(Gravity.TOP | Gravity.START);
		} else {
			et_content.setSingleLine(true);
		}
	}

	/**
	 * 单行输入，inputType 0 为数字，1 为电话
	 */
	public FormTextView(Context context, String title, String hint, int titleWidth, int inputType) {
		this(context, title, hint, titleWidth, false);
		// Any value other than 0 selects phone input, so 1 and 5 both give TYPE_CLASS_PHONE.
		et_content.setInputType(inputType == 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_PHONE);
	}

	private void initView(Context context, String title, int titleWidth) {
		LayoutInflater.from(context).inflate(R.layout.customform_plugin_text, this);
		line = findViewById(R.id.line);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_title.setText(title);
		// The width is taken as pixels, and it is set before the first layout pass so it is used
		// from the start.
		tv_title.getLayoutParams().width = titleWidth;
	}

	public void setContent(String str) {
		// Null becomes an empty string, which clears the shown text.
		if (str == null) {
			str = "";
		}
		if (editable) {
			et_content.setText(str);
		} else {
			tv_content.setText(str);
		}
	}

	public String getText() {
		return editable ? et_content.getText().toString() : tv_content.getText().toString();
	}

	/**
	 * 内容较长（如二维码）时缩小字号，使其在一行内显示完
	 */
	public void adaptiveText() {
		tv_content.post(new Runnable() {
			@Override
			public void run() {
				// Runs posted so the TextView has been laid out; if the width is still 0, the w >
				// 0 guard skips the loop and the size stays as it was.
				int w = tv_content.getWidth() - tv_content.getPaddingLeft() - tv_content.getPaddingRight();
				String s = tv_content.getText().toString();
				Paint paint = new Paint(tv_content.getPaint());
				float size = tv_content.getTextSize();
				// Measures with a copy of the view's paint so the view changes only once, at the
				// end; the size drops one pixel per step and never below 8 px.
				while (w > 0 && size > 8 && paint.measureText(s) > w) {
					size--;
					paint.setTextSize(size);
				}
				tv_content.setSingleLine(true);
				// The size is in pixels because getTextSize returns pixels; passing it as sp would
				// scale it a second time.
				tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		});
	}
}
