/*
 * Draws a three-step tracking header whose colors follow a record's state, for either a repair or
 * a purchase bean. Step one is always highlighted. State 0 highlights only step one and shows
 * remindTitle as a tip. State 1 highlights steps one and two and shows the remind panel. State 2
 * highlights all three steps, shows the remind panel and, when BLApp.isService is true, shows an
 * appraise link that opens SupportDetailActivity for that record. The type given at construction
 * travels with that link. Both setData overloads do the same work on different bean types.
 */
package com.cyvonia.blld.android.company.module.repair.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.support.activity.SupportDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.utils.StringUtil;

/**
 * 上面的跟踪
 *
 *
 */
public class TopTrackView extends RelativeLayout implements JsonConst {

	private Context mContext;
	private RelativeLayout item;
	private BLApp app;
	private RelativeLayout remindLay;
	private TextView remindTitleTv;
	private TextView remindContentTv;
	private TextView tipTv;
	private TextView appraiseTv;

	/**
	 * "Resolve" colors mark reached steps and "NOT" colors mark steps not yet reached. The 8-digit
	 * form of NOT_TEXT_COLOR carries an alpha byte, which parseColor accepts.
	 */
	private final String RESOLVE_NODE_TEXT_COLOR = "#FD4B00";
	private final String RESOLVE_TEXT_COLOR = "#FAFEE3";
	private final String NOT_NODE_TEXT_COLOR = "#FFF4AC";
	private final String NOT_TEXT_COLOR = "#BBFEFBEA";

	private TextView todoNodeTv;
	private TextView handlingNodeTv;
	private TextView handledNodeTv;
	private TextView todoTv;
	private TextView handlingTv;
	private TextView handledTv;

	/**
	 * Only used when the appraise link is clicked, where it is copied into SupportBean.type.
	 */
	private int type;

	public TopTrackView(Context context, int type) {
		super(context);
		mContext = context;
		app = BLApp.getInstance();
		this.type = type;
		initView();
	}

	public void setData(RepairBean bean) {
		// Step one is styled as reached before the switch, whatever the state.
		todoNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
		todoNodeTv.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
		todoTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));

		// A state other than 0, 1 or 2 matches no case, so steps two and three, the remind panel
		// and the tip keep whatever an earlier call set.
		switch (bean.state) {
		case 0:
			handlingNodeTv.setBackgroundResource(R.drawable.shape_track_trans);
			handlingNodeTv.setTextColor(Color.parseColor(NOT_NODE_TEXT_COLOR));
			handlingTv.setTextColor(Color.parseColor(NOT_TEXT_COLOR));
			handledNodeTv.setBackgroundResource(R.drawable.shape_track_trans);
			handledNodeTv.setTextColor(Color.parseColor(NOT_NODE_TEXT_COLOR));
			handledTv.setTextColor(Color.parseColor(NOT_TEXT_COLOR));
			// In state 0 the remind panel is hidden, so remindTitle goes to tipTv instead.
			remindLay.setVisibility(View.GONE);
			tipTv.setText(bean.remindTitle);
			break;
		case 1:
			handlingNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
			handlingNodeTv
					.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
			handlingTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));
			handledNodeTv.setBackgroundResource(R.drawable.shape_track_trans);
			handledNodeTv.setTextColor(Color.parseColor(NOT_NODE_TEXT_COLOR));
			handledTv.setTextColor(Color.parseColor(NOT_TEXT_COLOR));

			remindLay.setVisibility(View.VISIBLE);
			if (StringUtil.isNotEmpty(bean.remindTitle)) {
				remindTitleTv.setText(bean.remindTitle);
			} else {
				// Clearing the title keeps a reused view from showing text left over from an
				// earlier call.
				remindTitleTv.setText("");
			}
			if (StringUtil.isNotEmpty(bean.remindContent)) {
				remindContentTv.setText(bean.remindContent);
				remindContentTv.setVisibility(View.VISIBLE);
			} else {
				remindContentTv.setVisibility(View.GONE);
			}
			break;

		case 2:
			handlingNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
			handlingNodeTv
					.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
			handlingTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));
			handledNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
			handledNodeTv
					.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
			handledTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));

			remindLay.setVisibility(View.VISIBLE);
			if (StringUtil.isNotEmpty(bean.remindTitle)) {
				remindTitleTv.setText(bean.remindTitle);
			} else {
				remindTitleTv.setText("");
			}
			if (StringUtil.isNotEmpty(bean.remindContent)) {
				remindContentTv.setText(bean.remindContent);
				remindContentTv.setVisibility(View.VISIBLE);
			} else {
				remindContentTv.setVisibility(View.GONE);
			}
			// The appraise link is only ever made visible in this class. Once shown, a later
			// setData with another state leaves it visible.
			if (BLApp.isService) {
				appraiseTv.setVisibility(View.VISIBLE);
				// The listener captures bean.id at this call, so a later setData with state 2
				// replaces it with the new id.
				appraiseTv.setOnClickListener(new ServiceListenr(bean.id));
			}

			break;
		}
	}

	/**
	 * Mirrors setData(RepairBean) line for line; a change to either overload needs the same change
	 * in the other.
	 */
	public void setData(PurchaseBean bean) {
		todoNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
		todoNodeTv.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
		todoTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));

		switch (bean.state) {
		case 0:
			handlingNodeTv.setBackgroundResource(R.drawable.shape_track_trans);
			handlingNodeTv.setTextColor(Color.parseColor(NOT_NODE_TEXT_COLOR));
			handlingTv.setTextColor(Color.parseColor(NOT_TEXT_COLOR));
			handledNodeTv.setBackgroundResource(R.drawable.shape_track_trans);
			handledNodeTv.setTextColor(Color.parseColor(NOT_NODE_TEXT_COLOR));
			handledTv.setTextColor(Color.parseColor(NOT_TEXT_COLOR));
			remindLay.setVisibility(View.GONE);
			tipTv.setText(bean.remindTitle);
			break;
		case 1:
			handlingNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
			handlingNodeTv
					.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
			handlingTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));
			handledNodeTv.setBackgroundResource(R.drawable.shape_track_trans);
			handledNodeTv.setTextColor(Color.parseColor(NOT_NODE_TEXT_COLOR));
			handledTv.setTextColor(Color.parseColor(NOT_TEXT_COLOR));
			remindLay.setVisibility(View.VISIBLE);

			if (StringUtil.isNotEmpty(bean.remindTitle)) {
				remindTitleTv.setText(bean.remindTitle);
			} else {
				remindTitleTv.setText("");
			}
			if (StringUtil.isNotEmpty(bean.remindContent)) {
				remindContentTv.setText(bean.remindContent);
				remindContentTv.setVisibility(View.VISIBLE);
			} else {
				remindContentTv.setVisibility(View.GONE);
			}
			break;
		case 2:
			handlingNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
			handlingNodeTv
					.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
			handlingTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));
			handledNodeTv.setBackgroundResource(R.drawable.shape_track_handle);
			handledNodeTv
					.setTextColor(Color.parseColor(RESOLVE_NODE_TEXT_COLOR));
			handledTv.setTextColor(Color.parseColor(RESOLVE_TEXT_COLOR));

			remindLay.setVisibility(View.VISIBLE);
			if (StringUtil.isNotEmpty(bean.remindTitle)) {
				remindTitleTv.setText(bean.remindTitle);
			} else {
				remindTitleTv.setText("");
			}
			if (StringUtil.isNotEmpty(bean.remindContent)) {
				remindContentTv.setText(bean.remindContent);
				remindContentTv.setVisibility(View.VISIBLE);
			} else {
				remindContentTv.setVisibility(View.GONE);
			}

			if (BLApp.isService) {
				appraiseTv.setVisibility(View.VISIBLE);
				appraiseTv.setOnClickListener(new ServiceListenr(bean.id));
			}
			break;
		}
	}

	private void initView() {
		// Inflating with a non-null root attaches the layout and returns the root, so item is this
		// view itself.
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.custimform_plugin_top_track, this);
		remindLay = (RelativeLayout) item.findViewById(R.id.remind_text_lay);
		todoNodeTv = (TextView) item.findViewById(R.id.node1);
		todoTv = (TextView) item.findViewById(R.id.node_tv_1);

		handlingNodeTv = (TextView) item.findViewById(R.id.node2);
		handlingTv = (TextView) item.findViewById(R.id.node_tv_2);

		handledNodeTv = (TextView) item.findViewById(R.id.node3);
		handledTv = (TextView) item.findViewById(R.id.node_tv_3);

		tipTv = (TextView) item.findViewById(R.id.remind_tip);
		remindTitleTv = (TextView) item.findViewById(R.id.remind_title);
		remindContentTv = (TextView) item.findViewById(R.id.remind_content);

		appraiseTv = (TextView) item.findViewById(R.id.appraise_tv);
	}

	/**
	 * Click handler for the appraise link that holds the record id it was built with.
	 */
	private class ServiceListenr implements OnClickListener {

		private String id;

		public ServiceListenr(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			Intent oIntent = new Intent(mContext, SupportDetailActivity.class);
			SupportBean bean = new SupportBean();
			bean.recordId = id;
			bean.type = type;
			// The receiving activity must read the extra under this exact key spelling. The bean
			// carries only recordId and type.
			oIntent.putExtra("SUPPROT_BEAN", bean);
			mContext.startActivity(oIntent);
		}
	}

	/**
	 * The remind panel is GONE in state 0, so this listener can only fire in states 1 and 2.
	 */
	public void setTrackClickLitener(OnClickListener listener) {
		remindLay.setOnClickListener(listener);
	}
}
