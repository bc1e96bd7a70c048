/*
 * A form row with a title and a tappable date or time field. A tap opens a CustomDatePicker seeded
 * from selectedTime; its yyyy-MM-dd HH:mm result is parsed into epoch milliseconds, stored, and
 * shown in the current dateFormat. setSelectedTime sets the same field and label from code, and
 * getTime reports selectedTime only while the label has text.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.widget.datepicker.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 大表单日期时间选择控件
 */
public class FormDateTimeView extends RelativeLayout {

	private Context mContext;
	private BLApp app;


	private String dateFormat = "yyyy.MM.dd";// 默认只选择日期


	private RelativeLayout body;
	private String title;
	private int titleWidth;
	private LayoutProportion lp;



	private TextView tv_title,tv_start_time;
	private RelativeLayout rl_starttime;

	/**
	 * Epoch milliseconds; it starts at construction time while the label is still empty, so
	 * getTime returns 0 until a value is picked or set.
	 */
	private long selectedTime;// 当前选择时间
	public FormDateTimeView(Context context, String title, int titleWidth) {
		super(context);
		mContext = context;
		app = BLApp.getInstance();
		this.title = title;
		this.titleWidth = titleWidth;
		lp = app.getProportion();

		selectedTime = System.currentTimeMillis();
		initView();
		// Must follow initView, which finds rl_starttime. The listener reads dateFormat on each
		// tap, so the picker columns follow the format given to setDateFormat as well as the
		// displayed text.
		initEvent();
	}

	private void initEvent() {
		rl_starttime.setOnClickListener(new DateTimeOnClick(tv_start_time));
	}

	private void initView() {
		body = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_datetime, this);

		tv_title = (TextView) body.findViewById(R.id.tv_title);
		tv_title.setText(title);

		rl_starttime = (RelativeLayout) body.findViewById(R.id.rl_starttime);
		tv_start_time = (TextView) body.findViewById(R.id.tv_start_time);

		tv_title.getLayoutParams().width = titleWidth;
	}

	
	/**
	 * 设置时间选择格式
	 */
	public void setDateFormat(String fmt) {
		dateFormat = fmt;
	}

	/**
	 * 获取用户当前所选的时间
	 */
	public long getTime() {
		if (!StringUtil.isEmpty(tv_start_time.getText().toString())){
			return selectedTime;
		}
		return 0;
	}

	/**
	 * 设置控件当前已选的时间
	 */
	public void setSelectedTime(long timestamp) {
		selectedTime = timestamp;

		// Zero or negative clears the label, so getTime then returns 0 as well.
		if (timestamp <= 0) {
			tv_start_time.setText("");
		} else {
			tv_start_time.setText(formatTime(timestamp, dateFormat));
		}
	}



	private class DateTimeOnClick implements OnClickListener {
		/**
		 * Fixed picker bounds, written in the same pattern that fullDateFormat parses.
		 */
		private String endTime = "2100-01-01 00:00";
		private String startTime;
		private String title = "到";
		private TextView tv;
		SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		boolean hasDate = false;
		boolean hasTime = false;

		public DateTimeOnClick(TextView tv) {
			this.tv = tv;
			startTime = "1900-01-01 00:00";
		}

		@Override
		public void onClick(View view) {
			// Recomputed on each tap from the current dateFormat; the combined pattern sets both
			// flags, and a pattern outside these four sets neither.
			hasDate = dateFormat.equals("yyyy-MM-dd") || dateFormat.equals("yyyy.MM.dd") || dateFormat.equals("yyyy-MM-dd HH:mm");
			hasTime = dateFormat.equals("HH:mm") || dateFormat.equals("yyyy-MM-dd HH:mm");
			// Without this the picker would be seeded with the empty string formatTime returns for
			// an unset value.
			if (selectedTime <= 0) {
				selectedTime = System.currentTimeMillis();
			}
			CustomDatePicker dp = new CustomDatePicker(mContext, new CustomDatePicker.ResultHandler() {
				@Override
				public void handle(String time) {
					try {
						// Parsing keeps the full date even when dateFormat is HH:mm, so a pick
						// shown as 09:30 still stores its day; on ParseException the stored value
						// and the label stay unchanged.
						selectedTime = fullDateFormat.parse(time).getTime();
						CAMLog.d("MyDebug", "selected time:" + selectedTime);
						tv.setText(formatTime(selectedTime, dateFormat));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}, startTime, endTime, title);

			dp.showSpecificTime(hasDate, hasTime);
			dp.setIsLoop(true);
			dp.show(formatTime(selectedTime, "yyyy-MM-dd HH:mm"));
		}

	}

	/**
	 * Uses the default locale and time zone; a timestamp of 0 or below yields an empty string.
	 */
	private static String formatTime(long timestamp, String format) {
		if (timestamp > 0) {
			Date date = new Date(timestamp);
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
			return sdf.format(date);
		}
		return "";
	}

}
