/*
 * Builds a dialog of five NumberPicker wheels for year, month, day, hour and minute, bounded by a
 * start and an end time. The constructor parses both bounds and creates the wheels once; show
 * parses the initial time, sets the wheels, rebuilds the row and opens the dialog. The OK button
 * assembles the wheel values into a Calendar, clamps it to the bounds and passes the formatted
 * string to the handler. Year and month changes recompute the day wheel's maximum, and show reads
 * the visibility and loop settings each time it runs.
 */
package com.cyvonia.blld.android.company.widget.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date-time picker dialog (year, month, day, hour, minute wheels) between a start and an end
 * time, all as "yyyy-MM-dd HH:mm". The chosen time goes to the ResultHandler.
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * One pattern parses the bounds and the initial time and formats the result, so every string
     * exchanged must follow it.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private final Context context;
    private final ResultHandler handler;
    private final Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
    private final String title;
    private final NumberPicker year, month, day, hour, minute;
    private boolean showDate = true, showTime = true, loop;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate, String title) {
        this.context = context;
        this.handler = handler;
        try {
            // If a parse fails, the stack trace is printed and end (and start too when it is the
            // one failing) keeps the time of construction.
            start.setTime(format.parse(startDate));
            end.setTime(format.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 标题：起始时间 到 结束时间
        this.title = startDate.substring(0, 10) + " " + title + " " + endDate.substring(0, 10);
        // Only the year wheel is limited by the bounds; the other wheels span their full ranges,
        // and the chosen time is clamped on OK instead.
        year = picker(start.get(Calendar.YEAR), end.get(Calendar.YEAR));
        month = picker(1, 12);
        // Starts at 31 and is narrowed by updateDays once year and month are known.
        day = picker(1, 31);
        hour = picker(0, 23);
        minute = picker(0, 59);
        // Year matters for February in leap years, so both wheels share this listener.
        NumberPicker.OnValueChangeListener monthDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        year.setOnValueChangedListener(monthDays);
        month.setOnValueChangedListener(monthDays);
    }

    private NumberPicker picker(int min, int max) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        // Blocking descendant focus keeps the wheel's text field from taking focus and opening the
        // keyboard.
        p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return p;
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        // Day 1 of the chosen month, with the month moved to Calendar's zero-based count; month 2
        // gives a maximum of 29 in a leap year and 28 otherwise.
        c.set(year.getValue(), month.getValue() - 1, 1);
        // Lowering the maximum pulls a larger current day down to it, so 31 becomes 30 for a
        // 30-day month.
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Applied again after the range change so the day wheel keeps the loop setting.
        day.setWrapSelectorWheel(loop);
    }

    /** showDate: year/month/day wheels; showTime: hour/minute wheels. */
    public void showSpecificTime(boolean showDate, boolean showTime) {
        this.showDate = showDate;
        this.showTime = showTime;
    }

    public void setIsLoop(boolean isLoop) {
        loop = isLoop;
    }

    public void show(String time) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A year outside the wheel's range is pinned by NumberPicker to the nearest allowed year.
        year.setValue(c.get(Calendar.YEAR));
        month.setValue(c.get(Calendar.MONTH) + 1);
        // The month length is set before the day, so the day value is clamped to the real month.
        updateDays();
        day.setValue(c.get(Calendar.DAY_OF_MONTH));
        hour.setValue(c.get(Calendar.HOUR_OF_DAY));
        minute.setValue(c.get(Calendar.MINUTE));
        LinearLayout row = new LinearLayout(context);
        NumberPicker[] all = {year, month, day, hour, minute};
        for (int i = 0; i < all.length; i++) {
            all[i].setWrapSelectorWheel(loop);
            // The first three wheels form the date part and the last two the time part.
            all[i].setVisibility((i < 3 ? showDate : showTime) ? View.VISIBLE : View.GONE);
            // A wheel still inside the previous show's row must be detached first, since adding a
            // view that already has a parent throws IllegalStateException.
            if (all[i].getParent() != null) {
                ((ViewGroup) all[i].getParent()).removeView(all[i]);
            }
            // Zero width with weight 1 gives every visible wheel an equal share of the row; gone
            // wheels take no space.
            row.addView(all[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        new AlertDialog.Builder(context).setTitle(title).setView(row)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar r = Calendar.getInstance();
                        // clear() zeroes seconds and milliseconds, so the result compares exactly
                        // with the parsed bounds, which have none.
                        r.clear();
                        r.set(year.getValue(), month.getValue() - 1, day.getValue(), hour.getValue(), minute.getValue());
                        // 超出范围时取边界
                        if (r.before(start)) {
                            // r now refers to the bound's own Calendar; it is only read for
                            // formatting below.
                            r = start;
                        } else if (r.after(end)) {
                            r = end;
                        }
                        handler.handle(format.format(r.getTime()));
                    }
                }).show();
    }
}
