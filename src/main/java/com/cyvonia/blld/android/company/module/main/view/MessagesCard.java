package com.cyvonia.blld.android.company.module.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.widget.BaffleView;

import java.util.Date;

/**
 * Card for the messages summary. The title row opens the message list. The content row opens
 * device detail for the device id from the last setData call.
 */
public class MessagesCard extends RelativeLayout {
    private String deviceid;
    // message card
    private GoMsgListListenr goMsgListListenr;
    private GoDeviceDetailListener goDeviceDetailListener;
    private RelativeLayout rlGoMsgs;
    private RelativeLayout rlGoDevice;
    private TextView tvBadge;
    private TextView tvDate;
    private TextView tvContent;
    private BaffleView baffleView;
    private Context mContext;

    public MessagesCard(Context context,GoMsgListListenr _goMsgListListenr,GoDeviceDetailListener _goDeviceDetailListener) {
        super(context);
        this.mContext = context;
        // A null listener leaves its field null, so a click on that row does nothing.
        if(_goMsgListListenr != null)
        goMsgListListenr = _goMsgListListenr;
        if(_goDeviceDetailListener != null)
        goDeviceDetailListener = _goDeviceDetailListener;
        initView();
    }

    private void initView() {
        // Inflating with this card as root attaches the layout to the card and returns the card,
        // so the cast holds.
        RelativeLayout lay = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.messages_card, MessagesCard.this);
        rlGoMsgs = (RelativeLayout) lay.findViewById(R.id.title_lay);
        rlGoDevice = (RelativeLayout) lay.findViewById(R.id.msg_content_lay);
        tvBadge = (TextView) lay.findViewById(R.id.msgs_card_total);
        tvContent = (TextView) lay.findViewById(R.id.msg_content);
        tvDate = (TextView) lay.findViewById(R.id.msg_date);
        baffleView = new BaffleView(mContext);
        // -1 is MATCH_PARENT width. The height is 60dp converted to pixels. The baffle covers the
        // content row and starts hidden.
        rlGoDevice.addView(baffleView, new RelativeLayout.LayoutParams(
                -1, DensityUtil.dip2px(mContext, 60)));
        baffleView.setVisibility(GONE);
        rlGoMsgs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goMsgListListenr != null)
                    goMsgListListenr.goMsgList();
            }
        });

        rlGoDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goDeviceDetailListener != null)
                    goDeviceDetailListener.goDeviceDetail(deviceid);
            }
        });
    }


    /**
     * 设置消息未读数量
     *
     * @param total
     */
    public void setData(int total,String content , long datetime,String _deviceid) {
        deviceid = _deviceid;
        String num_str;
        // 0 or less hides the badge, 1 to 99 shows the number, and above 99 shows "···" (for
        // example 150).
        if (total > 99)
            num_str = "···";
        else if (total > 0)
            num_str = String.valueOf(total);
        else
            num_str = "";
        if (StringUtil.isEmpty(num_str))
            tvBadge.setVisibility(View.GONE);
        else {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setText(num_str);
        }
        if (StringUtil.isEmpty(content)) {
            tvContent.setVisibility(View.GONE);

        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);

        }
        // A datetime of 0 means no date and hides the date. Other values are epoch milliseconds.
        if (datetime != 0) {
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(StringUtil.SIMPLE_DATE.format(new Date(datetime)));
        } else {
            tvDate.setVisibility(GONE);

        }
    }

    public void showBaffle(boolean mode){
        // true shows the baffle over the content row; false hides it.
        if (mode)
            baffleView.setVisibility(View.VISIBLE);
        else{
            baffleView.setVisibility(GONE);

        }
    }

    /**
     * 查看消息列表的监听
     */
    public interface GoMsgListListenr {
        void goMsgList();
    }

    /**
     * 查看设备的监听
     */
    public interface GoDeviceDetailListener {
        void goDeviceDetail(String deviceid);
    }
}
