package com.cyvonia.blld.android.company.module.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.company.module.chat.activity.CustomerActivity;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.chat.utils.TimeUtil;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class RecentAdapter extends BaseAdapter implements JsonConst {
    private ArrayList<Conversation> list;
    private Context mContext;
    private LayoutProportion proportion;
    public String selectId;
    private ImageWorker mImageWorker;
    public RecentAdapter(Context mContext, ArrayList<Conversation> list) {
        this.list = list;
        this.mContext = mContext;
        proportion = BLApp.getInstance().getProportion();
        mImageWorker = BLApp.getInstance().getAvatarImageWorkerObj();
        // 恢复图片加载器
        mImageWorker.restore();
        mImageWorker.setIsThumb(true);
        mImageWorker.setLoadingImage(R.drawable.default_avatar);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.recent_list_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        setView(holder, position);

        return convertView;
    }

    class Holder {
        RelativeLayout item;
        CircleTextImageView header;
        TextView nameTv, msgTv, timeTv,countTv,statusTv,companyTv;

        Holder(View view) {
            item = (RelativeLayout) view.findViewById(R.id.item_left_lay);

            header = (CircleTextImageView) view.findViewById(R.id.header_icon);
            nameTv = (TextView) view.findViewById(R.id.name_tv);
            msgTv = (TextView) view.findViewById(R.id.msg_tv);
            statusTv = (TextView) view.findViewById(R.id.send_status_tv);
            timeTv = (TextView) view.findViewById(R.id.time_tv);
            countTv = (TextView) view.findViewById(R.id.count_tv);
            companyTv = (TextView) view.findViewById(R.id.company_tv);
        }
    }

    private void setView(Holder holder, int position) {
        Conversation conversation = list.get(position);
        if(StringUtil.isNotEmpty(conversation.userName)){
            holder.nameTv.setText(conversation.userName);
        }else{
            holder.nameTv.setText("客户");
        }

        if(StringUtil.isNotEmpty(conversation.bookNumber)){
            holder.companyTv.setVisibility(View.VISIBLE);
            holder.companyTv.setText(conversation.bookNumber+" "+conversation.projectName);
        }else{
            holder.companyTv.setVisibility(View.GONE);
            holder.companyTv.setText(conversation.bookNumber+" "+conversation.projectName);
        }

        holder.msgTv.setText(convertNormalStringToSpannableString(conversation.content), TextView.BufferType.SPANNABLE);
        holder.timeTv.setText(TimeUtil.getFriendlyChatTime(conversation.createTime,true));
        holder.countTv.setVisibility(View.VISIBLE);
        if(conversation.unreadcount>99) {
            holder.countTv.setText("99+");
            int h = DensityUtil.dip2px(mContext,25);
            holder.countTv.getLayoutParams().width=h;
        }
        else if(conversation.unreadcount>0){
            holder.countTv.setText(""+conversation.unreadcount);
            int h = DensityUtil.dip2px(mContext,20);
            holder.countTv.getLayoutParams().width=h;
        }else{
            holder.countTv.setVisibility(View.GONE);
        }
        // 发送状态为2时显示发送状态提示
        if(conversation.sendState==2){
        holder.statusTv.setVisibility(View.VISIBLE);
        }else{
            holder.statusTv.setVisibility(View.GONE);
        }

        setHeader(holder.header, conversation, position);
        holder.item.setOnClickListener(new ItemClick(conversation));
        holder.header.setOnClickListener(new HeadClick(conversation));
    }

    public void setList(ArrayList<Conversation> list){
        this.list = list;
        notifyDataSetChanged();
    }

    private void setHeader(final CircleTextImageView header, Conversation bean, int position) {
        String companyLabel = bean.userName;
        if(StringUtil.isEmpty(companyLabel)){
            companyLabel = "客户";
        }
        String fileId = bean.headFileId;
        header.setImageBitmap(null);

        if (StringUtil.isNotEmpty(fileId)) {
            header.setText("");
            mImageWorker.loadImage(position, ImageUtils.buildPicInfo(fileId), header,
                    null, "small", null);
        } else {
            if (companyLabel != null) {
                String labelString = companyLabel;
                if (labelString.length() > 2) {
                    labelString = labelString.substring(labelString.length() - 2);
                }
                header.setText(labelString);
                // 白色字体
                header.setTextColorResource(R.color.white);
            }
            header.setFillColorResource(R.color.header2);
            header.setImageDrawable(null);
        }
    }

    private CharSequence convertNormalStringToSpannableString(String message) {
        String hackTxt;
        if (message.startsWith("[") && message.endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);

        Matcher localMatcher = ChatUtils.EMOTION_URL.matcher(value);
        while (localMatcher.find()) {
            String str2 = localMatcher.group(0);
            int k = localMatcher.start();
            int m = localMatcher.end();
            if (m - k < 7) {
                if (ChatUtils.faceMap.containsKey(str2)) {
                    int face = ChatUtils.faceMap.get(str2);
                    Bitmap bitmap = ChatUtils.faceDrawableMap.get(face);
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int newWidth = width * 99 / 224;
                        int newHeight = height * 99 / 224;
                        // 计算缩放比例
                        float scaleWidth = ((float) newWidth) / width;
                        float scaleHeight = ((float) newHeight) / height;
                        // 取得想要缩放的matrix参数
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);
                        // 得到新的图片
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        ImageSpan localImageSpan = new ImageSpan(mContext, bitmap, ImageSpan.ALIGN_BOTTOM);
                        value.setSpan(localImageSpan, k, m, Spannable.SPAN_POINT_MARK);
                    }
                }
            }

        }
        return value;

    }

    class ItemClick implements View.OnClickListener{

        Conversation bean;
        public ItemClick(Conversation bean){
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, ChatActivity.class);
            intent.putExtra("data",bean);

            mContext.startActivity(intent);

            bean.unreadcount=0;

            notifyDataSetChanged();

        }
    }

    class HeadClick implements View.OnClickListener{

        Conversation bean;
        public HeadClick(Conversation bean){
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            if(bean.userType.equals("company")){
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mContext, CustomerActivity.class);
            intent.putExtra("userid",bean.getUserId());
            intent.putExtra("usertype",bean.userType);
            intent.putExtra("projectid",bean.projectId);
            mContext.startActivity(intent);
        }
    }
}
