/*
 * Binds a list of chat messages to a ListView, picking one of six row layouts from each ChatBean's
 * type: text, picture, video, voice, file or bill. getView inflates or recycles a row, then hands
 * it to a type-specific setter. Each setter shows the time separator, then the left or right side
 * of the row, which depends on ChatUtils.isChatTo(bean.from). Parsed payloads are cached back onto
 * the bean. Click listeners open media, files, bills and profiles, or resend failed messages;
 * resending moves the bean to the end of the shared chatList and notifies the screen through the
 * hosting ChatActivity.
 */
package com.cyvonia.blld.android.company.module.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.file.service.FileUploadService;
import com.cyvonia.blld.android.company.file.service.VoiceUploadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.OpenFileUtil;
import com.cyvonia.blld.android.company.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.company.module.chat.activity.CustomerActivity;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.module.chat.gif.SetGifText;
import com.cyvonia.blld.android.company.module.chat.holder.BillHolder;
import com.cyvonia.blld.android.company.module.chat.holder.FileHolder;
import com.cyvonia.blld.android.company.module.chat.holder.TextHolder;
import com.cyvonia.blld.android.company.module.chat.holder.VideoHolder;
import com.cyvonia.blld.android.company.module.chat.holder.VoiceHolder;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.chat.utils.DateFormatUtil;
import com.cyvonia.blld.android.company.module.chat.utils.TimeUtil;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.video.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Binds a ChatBean list to chat rows, with one ViewHolder class per message type stored in the
 * row's tag so recycled rows skip findViewById.
 */
public class ChatAdapter extends BaseAdapter {
    private Context context;
    /**
     * Backing list shared with the caller; the resend paths in ItemOnclick and ResetSend reorder
     * it in place and then call notifyDataSetChanged.
     */
    private ArrayList<ChatBean> chatList;
    private LayoutInflater mInflater;
    /**
     * Loads message pictures and video thumbnails; the constructor sets its placeholder to
     * empty_photo.
     */
    private ImageWorker mImageWorker;
    /**
     * Loads avatars; the constructor sets its placeholder to default_avatar, so avatars and
     * message images keep separate loading images.
     */
    private ImageWorker mAvatarImageWorker;
    /**
     * Renders text content into a TextView as spannable text; each call is keyed by createTime
     * plus position (see setTextView).
     */
    private SetGifText setGifText;
    /**
     * Current user from BLApp, read once at construction; outgoing rows use its name and
     * headerfileid for their avatar.
     */
    private UserBean self;
    private ListView listView;

    /**
     * The context is later cast to Activity (voice rows) and to ChatActivity (sendBroad and
     * ResetSend), so it must be the hosting chat screen, not an application context.
     */
    public ChatAdapter(Context context, ArrayList<ChatBean> chatList, ListView listView) {
        this.context = context;
        this.chatList = chatList;
        this.listView = listView;
        self = BLApp.getInstance().getSelfUser();
        mInflater = LayoutInflater.from(context);
        setGifText = new SetGifText(context);
        mImageWorker = BLApp.getInstance().getImageWorkerObj();
        // restore is called before the thumb mode and loading image are set, so both workers start
        // each adapter with the same configuration.
        mImageWorker.restore();
        mImageWorker.setIsThumb(true);
        mImageWorker.setLoadingImage(R.drawable.empty_photo);

        // Configured the same way as mImageWorker, except for the placeholder drawable.
        mAvatarImageWorker = BLApp.getInstance().getAvatarImageWorkerObj();
        mAvatarImageWorker.restore();
        mAvatarImageWorker.setIsThumb(true);
        mAvatarImageWorker.setLoadingImage(R.drawable.default_avatar);
    }

    /**
     * A null chatList counts as an empty list rather than an error.
     */
    @Override
    public int getCount() {
        if (null != chatList) {
            return chatList.size();
        }
        return 0;
    }

    /**
     * Returns null when there is no list; a position outside the list still throws from
     * ArrayList.get.
     */
    @Override
    public Object getItem(int position) {
        if (null != chatList) {
            return chatList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Six types, one for each message type 0 to 5 handled in getView. This lets ListView keep a
     * separate recycle pool per layout, so a convertView always carries the holder class its type
     * expects.
     */
    @Override
    public int getViewTypeCount() {
        // 0：文本  4：文件 5：单据(报修单/采购单)
        return 6;
    }

    /**
     * Types 1 to 5 map to themselves and every other value maps to 0. This must match the branches
     * in getView, or a recycled view would carry the wrong holder and the cast from getTag would
     * fail.
     */
    @Override
    public int getItemViewType(int position) {
        ChatBean bean = chatList.get(position);
        if (bean.type == 1)
            return 1;
        else if (bean.type == 2)
            return 2;
        else if (bean.type == 3)
            return 3;
        else if (bean.type == 4)
            return 4;
        else if (bean.type == 5)
            return 5;
        else
            return 0;
    }

    /**
     * Two phases run in order. The first gets a holder, inflating a layout when there is no
     * convertView or reusing the tag of a recycled one. The second fills that holder. Types 1 and
     * 2 share the chat_video layout and VideoHolder, but they go through different setters.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextHolder textHolder = null;
        VoiceHolder voiceHolder = null;
        FileHolder fileHolder = null;
        BillHolder billHolder = null;
        VideoHolder videoHolder = null;
        VideoHolder picHolder = null;
        ChatBean bean = chatList.get(position);
        // Layouts are inflated with a null parent, so the row takes its layout parameters from the
        // ListView when it is attached.
        if (convertView == null) {
            if (bean.type == 0) {
                convertView = mInflater.inflate(R.layout.chat_text, null);
                textHolder = new TextHolder(convertView);
                convertView.setTag(textHolder);
            } else if (bean.type == 1) {
                convertView = mInflater.inflate(R.layout.chat_video, null);
                picHolder = new VideoHolder(convertView);
                convertView.setTag(picHolder);
            } else if (bean.type == 2) {
                convertView = mInflater.inflate(R.layout.chat_video, null);
                videoHolder = new VideoHolder(convertView);
                convertView.setTag(videoHolder);
            } else if (bean.type == 3) {
                convertView = mInflater.inflate(R.layout.chat_voice, null);
                voiceHolder = new VoiceHolder(convertView);
                convertView.setTag(voiceHolder);
            } else if (bean.type == 4) {
                convertView = mInflater.inflate(R.layout.chat_file, null);
                fileHolder = new FileHolder(convertView);
                convertView.setTag(fileHolder);
            } else if (bean.type == 5) {
                convertView = mInflater.inflate(R.layout.chat_bill, null);
                billHolder = new BillHolder(convertView);
                convertView.setTag(billHolder);
            }
        } else {
            // Because getItemViewType keys recycling by type, the tag here is already the holder
            // class created for this type in the branch above.
            if (bean.type == 0) {
                textHolder = (TextHolder) convertView.getTag();
            } else if (bean.type == 1) {
                picHolder = (VideoHolder) convertView.getTag();
            } else if (bean.type == 2) {
                videoHolder = (VideoHolder) convertView.getTag();
            } else if (bean.type == 3) {
                voiceHolder = (VoiceHolder) convertView.getTag();
            } else if (bean.type == 4) {
                fileHolder = (FileHolder) convertView.getTag();
            } else if (bean.type == 5) {
                billHolder = (BillHolder) convertView.getTag();
            }
        }

        // Every setter fully overwrites both the left and right parts of the holder, since a
        // recycled row may still show a previous message from the other side.
        if (bean.type == 0) {
            setTextView(position, textHolder, bean);
        } else if (bean.type == 1) {
            setPicinfoView(position, picHolder, bean);
        } else if (bean.type == 2) {
            setVideoView(position, videoHolder, bean);
        } else if (bean.type == 3) {
            setVoiceView(position, voiceHolder, bean);
        } else if (bean.type == 4) {
            setFileView(position, fileHolder, bean);
        } else if (bean.type == 5) {
            setBillView(position, billHolder, bean);
        }
        // Unlike getItemViewType, this path has no branch for types other than 0 to 5.
        return convertView;
    }

    /**
     * 设置头像
     *
     * @param headimg
     * @param bean
     * @param position
     */
    private void setHeader(final CircleTextImageView headimg, final ChatBean bean, final int position) {
        // Incoming rows (ChatUtils.isChatTo true) use the sender's name and avatar and get a click
        // listener that opens the sender's profile. Other rows use the current user's data.
        String name = null;
        String headerfileid = null;
        if (ChatUtils.isChatTo(bean.from)) {
            name = bean.userName;
            headerfileid = bean.userHeadFileId;
            // HeadOnclick captures this bean, so the profile opened is the one for the row that
            // was bound.
            headimg.setOnClickListener(new HeadOnclick(bean));
        } else {
            name = self.name;
            headerfileid = self.headerfileid;
        }
        // Clears any bitmap left from a recycled row before deciding between a loaded avatar and a
        // text avatar.
        headimg.setImageBitmap(null);
        // With an avatar file id, the text is blanked and the image is loaded through
        // mAvatarImageWorker at "small" size. Without one, the avatar becomes a coloured circle
        // showing initials.
        if (StringUtil.isNotEmpty(headerfileid)) {
            headimg.setText("");
            PicInfo headPicInfo = ImageUtils.buildPicInfo(headerfileid);
            mAvatarImageWorker.loadImage(position, headPicInfo, headimg, null, "small", null);
        } else {
            if (name != null) {
                // Keeps the last two characters of the name. For example "abcd" becomes "cd",
                // while "ab" and "a" are shown as they are.
                name = name.length() > 2 ? name.substring(name.length() - 2) : name;
                headimg.setText(name);
                headimg.setTextColorResource(R.color.white);
            }
            // The fill colour distinguishes the two sides: header2 for incoming rows and header6
            // for the current user's rows.
            if (ChatUtils.isChatTo(bean.from)) {
                headimg.setFillColorResource(R.color.header2);
            } else {
                headimg.setFillColorResource(R.color.header6);
            }
            headimg.setImageDrawable(null);
        }
    }

    /**
     * Text row: time separator, then the left branch (name, avatar, incoming text) or the right
     * branch (avatar, send status, outgoing text).
     */
    private void setTextView(int position, TextHolder holder, ChatBean bean) {
        // Each setter calls showMsgTime first, so a date header appears above the message whenever
        // it is far enough in time from the previous one.
        showMsgTime(bean.createTime, holder.dateTimeTv, position);

        if (ChatUtils.isChatTo(bean.from)) {
            setUser(bean, holder.nameTv);
            setHeader(holder.leftHeadImg, bean, position);
            holder.chatLeftLay.setVisibility(View.VISIBLE);
            holder.chatRightLay.setVisibility(View.GONE);
            holder.nameTv.setVisibility(View.VISIBLE);
            // The key is createTime followed by the position, for example createTime 1700 at
            // position 3 gives "17003".
            setGifText.setSpannableText(holder.leftMsgTv, bean.content, String.valueOf(bean.createTime) + position);
        } else {
            setHeader(holder.rightHeadImg, bean, position);
            setSendStatus(bean, holder.chatRightNetWarning, holder.chatRightMsgProgressbar, position);
            holder.chatLeftLay.setVisibility(View.GONE);
            holder.chatRightLay.setVisibility(View.VISIBLE);
            holder.nameTv.setVisibility(View.GONE);
            setGifText.setSpannableText(holder.rightMsgTv, bean.content, String.valueOf(bean.createTime) + position);
        }
    }

    /**
     * Picture row in the shared video layout. The PicInfo is parsed from bean.content once and
     * stored on the bean, so later binds and ItemOnclick reuse the same object.
     */
    private void setPicinfoView(int position, final VideoHolder holder, ChatBean bean) {
        showMsgTime(bean.createTime, holder.dateTimeTv, position);
        final PicInfo picinfo;
        // On the first bind, parsePicInfo's result is tied to the message by copying bean.id into
        // recordId.
        if (bean.picInfo != null) {
            picinfo = bean.picInfo;
        } else {
            picinfo = JSONParseHelper.parsePicInfo(bean.content);
            picinfo.recordId = bean.id;
            bean.picInfo = picinfo;
        }
        // The play icon and duration label belong to video rows; they are hidden on both sides
        // because a recycled chat_video row may have shown a video before.
        holder.chatLeftPlayImg.setVisibility(View.GONE);
        holder.chatLeftDurationtv.setVisibility(View.GONE);

        holder.chatRightPlayImg.setVisibility(View.GONE);
        holder.chatRightDurationtv.setVisibility(View.GONE);

        if (ChatUtils.isChatTo(bean.from)) {
            setUser(bean, holder.nameTv);
            setHeader(holder.leftHeadImg, bean, position);
            holder.chatLeftLay.setVisibility(View.VISIBLE);
            holder.chatRightLay.setVisibility(View.GONE);
            holder.nameTv.setVisibility(View.VISIBLE);
            holder.chatLeftMsgImg.setVisibility(View.VISIBLE);
            // 先清除原来的图片
            holder.chatLeftMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));

            // The placeholder is set just before loadImage, so a recycled row never briefly shows
            // the previous message's picture while the new one loads.
            mImageWorker.loadImage(position, picinfo, holder.chatLeftMsgImg, "small");
            holder.chatLeftMsgImg.setOnClickListener(new ItemOnclick(bean, position));
        } else {
            setHeader(holder.rightHeadImg, bean, position);
            setSendStatus(bean, holder.chatRightNetWarning, holder.chatRightMsgProgressbar, position);
            holder.chatLeftLay.setVisibility(View.GONE);
            holder.chatRightLay.setVisibility(View.VISIBLE);
            holder.nameTv.setVisibility(View.GONE);
            holder.chatRightMsgImg.setVisibility(View.VISIBLE);
            // 先清除原来的图片
            holder.chatRightMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));

            mImageWorker.loadImage(position, picinfo, holder.chatRightMsgImg, "small");
            holder.chatRightMsgImg.setOnClickListener(new ItemOnclick(bean, position));
        }
    }

    /**
     * Video row: parses the video PicInfo once and caches it like pictures do, shows the play icon
     * and the duration text, and loads a thumbnail.
     */
    private void setVideoView(int position, final VideoHolder holder, final ChatBean bean) {
        showMsgTime(bean.createTime, holder.dateTimeTv, position);
        final PicInfo picinfo;
        // parseVideo is used here instead of parsePicInfo, so type 2 content must be in the video
        // format.
        if (bean.picInfo != null) {
            picinfo = bean.picInfo;
        } else {
            picinfo = JSONParseHelper.parseVideo(bean.content);
            picinfo.recordId = bean.id;
            bean.picInfo = picinfo;
        }
        if (ChatUtils.isChatTo(bean.from)) {
            // 先清除原来的图片
            holder.chatLeftMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));
            holder.chatLeftPlayImg.setVisibility(View.VISIBLE);
            holder.chatLeftDurationtv.setVisibility(View.VISIBLE);

            setUser(bean, holder.nameTv);
            setHeader(holder.leftHeadImg, bean, position);
            holder.chatLeftLay.setVisibility(View.VISIBLE);
            holder.chatRightLay.setVisibility(View.GONE);
            holder.nameTv.setVisibility(View.VISIBLE);

            holder.chatLeftDurationtv.setText(CommonUtil.stringForTime(picinfo.duration));

            // A local thumbPath is preferred and loaded from disk. Otherwise the thumbnail PicInfo
            // from getVideoThumbPicInfo is loaded at "small" size.
            if (StringUtil.isNotEmpty(bean.picInfo.thumbPath)) {
                mImageWorker.loadLocationImage(bean.picInfo.thumbPath, holder.chatLeftMsgImg);
            } else {
                // Position 0 is passed to loadImage here, while picture rows pass their real
                // position.
                mImageWorker.loadImage(0, bean.picInfo.getVideoThumbPicInfo(), holder.chatLeftMsgImg, "small");
            }

            holder.chatLeftMsgImg.setOnClickListener(new ItemOnclick(bean, position));
        } else {
            // 先清除原来的图片
            holder.chatRightMsgImg.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));

            setHeader(holder.rightHeadImg, bean, position);
            holder.chatRightPlayImg.setVisibility(View.VISIBLE);
            holder.chatRightDurationtv.setVisibility(View.VISIBLE);
            setSendStatus(bean, holder.chatRightNetWarning, holder.chatRightMsgProgressbar, position);
            holder.chatLeftLay.setVisibility(View.GONE);
            holder.chatRightLay.setVisibility(View.VISIBLE);
            holder.nameTv.setVisibility(View.GONE);

            holder.chatRightDurationtv.setText(CommonUtil.stringForTime(picinfo.duration));

            if (StringUtil.isNotEmpty(bean.picInfo.thumbPath)) {
                mImageWorker.loadLocationImage(bean.picInfo.thumbPath, holder.chatRightMsgImg);
            } else {
                mImageWorker.loadImage(0, bean.picInfo.getVideoThumbPicInfo(), holder.chatRightMsgImg, "small");
            }
            holder.chatRightMsgImg.setOnClickListener(new ItemOnclick(bean, position));
        }
    }

    /**
     * Voice row: parses and caches the VoiceBean, restores the playing animation if this message
     * is the one playing, sizes the bubble by length, and attaches a play listener.
     */
    private void setVoiceView(int position, VoiceHolder holder, ChatBean bean) {
        showMsgTime(bean.createTime, holder.dateTimeTv, position);
        VoiceBean voice;
        // After the first bind bean.voice is set, so JSONParseHelper.parseVoice runs at most once
        // per bean.
        if (bean.voice != null) {
            voice = bean.voice;
        } else {
            voice = JSONParseHelper.parseVoice(bean.content);
            voice.recordId = bean.id;
            bean.voice = voice;
        }
        if (ChatUtils.isChatTo(bean.from)) {
            setUser(bean, holder.nameTv);
            setHeader(holder.leftHeadImg, bean, position);
            holder.chatLeftLay.setVisibility(View.VISIBLE);
            holder.chatRightLay.setVisibility(View.GONE);
            holder.nameTv.setVisibility(View.VISIBLE);
            // The animation restarts only when ChatUtils.playMsgId equals this bean's id and
            // VoicePlayClickListener.isPlaying is set. Otherwise the static first frame is shown,
            // so recycled rows never keep another message's animation.
            if (ChatUtils.playMsgId != null && ChatUtils.playMsgId.equals(bean.id) && VoicePlayClickListener.isPlaying) {
                holder.leftVoiceImg.setImageResource(R.anim.voice_from_icon);
                AnimationDrawable amin = (AnimationDrawable) holder.leftVoiceImg.getDrawable();
                amin.start();
            } else {
                holder.leftVoiceImg.setImageResource(R.drawable.chat_voice_l0);
            }
            // 语音长度
            if (voice != null && voice.length > 0) {
                holder.leftVoiceLengthTv.setVisibility(View.VISIBLE);
                holder.leftVoiceLengthTv.setText(String.valueOf(voice.length) + "\"");

                holder.chatLeftMsgLay.setLayoutParams(ChatUtils.getVoiceViewWidth(context, holder.chatLeftMsgLay, voice.length));
            } else {
                holder.leftVoiceLengthTv.setVisibility(View.GONE);

                holder.chatLeftMsgLay.setLayoutParams(ChatUtils.getToContentLayoutParams(holder.chatLeftMsgLay));
            }
            // The unread dot exists only on the incoming side, and bean.listen decides whether it
            // is hidden.
            if (bean.listen) {
                holder.chatLeftUnreadImg.setVisibility(View.GONE);
            } else {
                holder.chatLeftUnreadImg.setVisibility(View.VISIBLE);
            }
            // The listener gets the adapter and the unread dot, and the context is cast to
            // Activity, which fails if the adapter was built with any other Context.
            holder.chatLeftMsgLay.setOnClickListener(
                    new VoicePlayClickListener(bean, holder.leftVoiceImg, holder.chatLeftUnreadImg, this, (Activity) context));
        } else {
            setHeader(holder.rightHeadImg, bean, position);
            setSendStatus(bean, holder.chatRightNetWarning, holder.chatRightMsgProgressbar, position);
            holder.chatLeftLay.setVisibility(View.GONE);
            holder.chatRightLay.setVisibility(View.VISIBLE);
            holder.nameTv.setVisibility(View.GONE);
            if (ChatUtils.playMsgId != null && ChatUtils.playMsgId.equals(bean.id) && VoicePlayClickListener.isPlaying) {
                holder.rightVoiceImg.setImageResource(R.anim.voice_to_icon);
                AnimationDrawable amin = (AnimationDrawable) holder.rightVoiceImg.getDrawable();
                amin.start();
            } else {
                holder.rightVoiceImg.setImageResource(R.drawable.chat_voice_r0);
            }
            // 语音长度
            if (voice != null && voice.length > 0) {
                holder.rightVoiceLengthTv.setVisibility(View.VISIBLE);
                holder.rightVoiceLengthTv.setText(String.valueOf(voice.length) + "\"");

                holder.chatRightMsgLay.setLayoutParams(ChatUtils.getVoiceViewWidth(context, holder.chatRightMsgLay, voice.length));
            } else {
                holder.rightVoiceLengthTv.setVisibility(View.GONE);

                holder.chatRightMsgLay.setLayoutParams(ChatUtils.getToContentLayoutParams(holder.chatRightMsgLay));
            }

            holder.chatRightMsgLay.setOnClickListener(
                    new VoicePlayClickListener(bean, holder.rightVoiceImg, null, this, (Activity) context));
        }
    }

    /**
     * File row. The FileBean is parsed and cached before anything else because both display
     * helpers read it.
     */
    private void setFileView(int position, FileHolder holder, ChatBean bean) {
        FileBean file;
        // The record id is copied onto a freshly parsed FileBean, as ItemOnclick does again before
        // a download starts.
        if (bean.file != null) {
            file = bean.file;
        } else {
            file = JSONParseHelper.parseFile(bean.content);
            file.setRecordId(bean.id);
            bean.file = file;
        }
        showMsgTime(bean.createTime, holder.dateTimeTv, position);
        // showFileMsgFail runs before setSendStatus. For right-hand rows setSendStatus sets the
        // visibility of the same chatRightNetWarning view again, so the send state decides whether
        // it is finally shown.
        showFileMsgFail(bean, file, holder);
        showFileMsg(bean, file, holder);

        if (ChatUtils.isChatTo(bean.from)) {
            setUser(bean, holder.nameTv);
            setHeader(holder.leftHeadImg, bean, position);
            holder.chatLeftLay.setVisibility(View.VISIBLE);
            holder.chatRightLay.setVisibility(View.GONE);
            holder.nameTv.setVisibility(View.VISIBLE);

            // The whole message bubble is the click target. ItemOnclick decides between resend,
            // download and open using sendState and the local file.
            holder.chatLeftMsgLay.setOnClickListener(new ItemOnclick(bean, position));
        } else {
            setHeader(holder.rightHeadImg, bean, position);
            setSendStatus(bean, holder.chatRightNetWarning, holder.chatRightMsgProgressbar, position);
            holder.chatLeftLay.setVisibility(View.GONE);
            holder.chatRightLay.setVisibility(View.VISIBLE);
            holder.nameTv.setVisibility(View.GONE);

            holder.chatRightMsgLay.setOnClickListener(new ItemOnclick(bean, position));
        }
    }

    /**
     * Bill row. Unlike the other types, the content is parsed on every bind, both as a repair bill
     * and as a purchase bill, and is not read from a cache.
     */
    private void setBillView(int position, BillHolder holder, ChatBean bean) {
        showMsgTime(bean.createTime, holder.dateTimeTv, position);
        if (ChatUtils.isChatTo(bean.from)) {
            setUser(bean, holder.nameTv);
            setHeader(holder.leftHeadImg, bean, position);
            holder.chatLeftLay.setVisibility(View.VISIBLE);
            holder.chatRightLay.setVisibility(View.GONE);
            holder.nameTv.setVisibility(View.VISIBLE);
        } else {
            setHeader(holder.rightHeadImg, bean, position);
            setSendStatus(bean, holder.chatRightNetWarning, holder.chatRightMsgProgressbar, position);
            holder.chatLeftLay.setVisibility(View.GONE);
            holder.chatRightLay.setVisibility(View.VISIBLE);
            holder.nameTv.setVisibility(View.GONE);
        }
        // Each parser's result is used only when it is non-null, so content that parses as neither
        // leaves the previous row's bill text in place.
        RepairBean repair = JSONParseHelper.parseRepair(bean.content);
        PurchaseBean purchase = JSONParseHelper.parsePurchase(bean.content);
        if (null != repair) {
            bean.repair = repair;
            showRepairBill(bean, bean.repair, holder, position);
        }
        // If both parses succeed, the purchase text is written last and is what shows, but
        // ItemOnclick still opens the repair detail first.
        if (null != purchase) {
            bean.purchase = purchase;
            showPurchaseBill(bean, bean.purchase, holder, position);
        }
    }

    /**
     * 设置发送状态
     *
     * @param bean
     * @param netWarning
     * @param progessbar
     * @param position
     */
    private void setSendStatus(ChatBean bean, ImageView netWarning, ProgressBar progessbar, int position) {
        // sendState 0 shows the spinner, 2 shows the warning with a resend click, and any other
        // value hides both; listeners are cleared so a recycled row cannot resend an old bean.
        if (bean.sendState == 0) {
            netWarning.setVisibility(View.GONE);
            progessbar.setVisibility(View.VISIBLE);
            netWarning.setOnClickListener(null);
        } else if (bean.sendState == 2) {
            netWarning.setVisibility(View.VISIBLE);
            progessbar.setVisibility(View.GONE);
            netWarning.setOnClickListener(new ResetSend(bean, position));
        } else {
            // Both indicators are hidden for every state other than 0 and 2.
            netWarning.setVisibility(View.GONE);
            progessbar.setVisibility(View.GONE);
            netWarning.setOnClickListener(null);
        }
    }

    /**
     * 设置用户
     *
     * @param bean
     * @param textView
     */
    private void setUser(ChatBean bean, TextView textView) {
        // Called only on incoming branches. The label is made visible here as well as by the
        // callers.
        textView.setVisibility(View.VISIBLE);
        // An empty userName falls back to a fixed label, so the name line is never blank.
        if (StringUtil.isEmpty(bean.userName)) {
            textView.setText("客户");
        } else {
            textView.setText(bean.userName);
        }
    }

    /**
     * 设置聊天时间
     *
     * @param timeLong
     * @param textView
     * @param position
     */
    private void showMsgTime(long timeLong, TextView textView, int position) {
        // The first row always shows its time. Later rows show it only when TimeUtil.isCloseEnough
        // says the time differs enough from the previous message in chatList.
        if (position == 0) {
            String chatTime = TimeUtil.getFriendlyChatTime(timeLong, true);
            textView.setText(chatTime);
            textView.setVisibility(View.VISIBLE);
        } else {
            // This relies on chatList being in display order, so the resend paths append the bean
            // at the end after giving it a new createTime.
            if (TimeUtil.isCloseEnough(timeLong, chatList.get(position - 1).createTime)) {
                textView.setVisibility(View.GONE);
            } else {
                String chatTime = TimeUtil.getFriendlyChatTime(timeLong, true);
                textView.setText(chatTime);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示文件发送失败
     *
     * @param beanc   消息
     * @param fileBen 文件模型
     * @param fileHod 聊天文件ViewHolder
     */
    private void showFileMsgFail(ChatBean beanc, FileBean fileBen, FileHolder fileHod) {
        // 文件加载失败
        if (!ChatUtils.isChatTo(beanc.from)) {
            // For the current user's files, an empty ossid shows the warning icon. Other rows
            // always hide it.
            if (StringUtil.isNotEmpty(fileBen.getOssid())) {
                fileHod.chatRightNetWarning.setVisibility(View.GONE);
            } else {
                fileHod.chatRightNetWarning.setVisibility(View.VISIBLE);
                fileHod.chatRightNetWarning.setImageResource(R.drawable.warning);
            }
        } else {
            fileHod.chatRightNetWarning.setVisibility(View.GONE);
        }
    }

    /**
     * 显示文件信息
     *
     * @param beanc   消息
     * @param fileBen 文件模型
     * @param fileHod 聊天文件ViewHolder
     */
    private void showFileMsg(ChatBean beanc, FileBean fileBen, FileHolder fileHod) {
        // Fills the file name, type icon, size and status text on one side. The progress bar
        // depends on the status code from fileBen.getStatus.
        if (ChatUtils.isChatTo(beanc.from)) {// 接收收到消息
            // 文件名存在
            if (!StringUtil.isEmpty(fileBen.getName())) {
                fileHod.leftFileName.setText(ChatUtils.getChatFileName(fileBen.getName()));
                fileHod.leftFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(fileBen.getName()));
            } else {// 文件名为空
                fileHod.leftFileName.setText("");
                fileHod.leftFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(""));
            }
            // 文件大小
            fileHod.leftFileSize.setText(ChatUtils.getDataSize(fileBen.getSize()));
            // The status text comes from ChatUtils.getFileStatus and the same code drives the
            // switch below, so both stay in sync.
            String info = ChatUtils.getFileStatus(fileBen.getStatus());
            fileHod.leftFileStatus.setText(info);
            // Statuses 1 and 12 show getProgress out of 100, status 6 shows an empty bar, and
            // every other status hides it. ItemOnclick sets 12 when a download starts.
            switch (fileBen.getStatus()) {
                case 1:
                    fileHod.leftFileProgressBar.setVisibility(View.VISIBLE);
                    fileHod.leftFileProgressBar.setMax(100);
                    fileHod.leftFileProgressBar.setProgress(fileBen.getProgress());
                    break;
                // Status 6 always resets the bar to 0 instead of reading the stored progress.
                case 6:
                    fileHod.leftFileProgressBar.setVisibility(View.VISIBLE);
                    fileHod.leftFileProgressBar.setMax(100);
                    fileHod.leftFileProgressBar.setProgress(0);
                    break;
                case 12:
                    fileHod.leftFileProgressBar.setVisibility(View.VISIBLE);
                    fileHod.leftFileProgressBar.setMax(100);
                    fileHod.leftFileProgressBar.setProgress(fileBen.getProgress());
                    break;
                default:
                    fileHod.leftFileProgressBar.setVisibility(View.GONE);
                    break;
            }
        } else {
            // 文件名存在
            if (!StringUtil.isEmpty(fileBen.getName())) {
                fileHod.rightFileName.setText(ChatUtils.getChatFileName(fileBen.getName()));
                fileHod.rightFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(fileBen.getName()));
            } else {// 文件名为空
                fileHod.rightFileName.setText("");
                fileHod.rightFileIcon.setBackgroundResource(FileUtils.getFileSuffixResId(""));
            }
            // 文件大小
            fileHod.rightFileSize.setText(ChatUtils.getDataSize(fileBen.getSize()));
            String info = ChatUtils.getFileStatus(fileBen.getStatus());
            fileHod.rightFileStatus.setText(info);
            switch (fileBen.getStatus()) {
                case 1:
                    fileHod.rightFileProgressBar.setVisibility(View.VISIBLE);
                    fileHod.rightFileProgressBar.setMax(100);
                    fileHod.rightFileProgressBar.setProgress(fileBen.getProgress());
                    break;
                case 6:
                    fileHod.rightFileProgressBar.setVisibility(View.VISIBLE);
                    fileHod.rightFileProgressBar.setMax(100);
                    fileHod.rightFileProgressBar.setProgress(0);
                    break;
                case 12:
                    fileHod.rightFileProgressBar.setVisibility(View.VISIBLE);
                    fileHod.rightFileProgressBar.setMax(100);
                    fileHod.rightFileProgressBar.setProgress(fileBen.getProgress());
                    break;
                default:
                    fileHod.rightFileProgressBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 填充报修单消息
     */
    private void showRepairBill(ChatBean msgBean, RepairBean repair, BillHolder billHolder, int posi) {
        // Incoming and outgoing bills fill mirrored views. Both the title and the bubble open the
        // repair detail through ItemOnclick.
        if (ChatUtils.isChatTo(msgBean.from)) {// 接收收到消息
            billHolder.leftMsgTitle.setText("报修单");
            billHolder.leftMsgCode.setText("报修单号：" + repair.code);
            billHolder.leftMsgName.setText("提交人：" + repair.name);
            // repair.time is read as milliseconds since the epoch by new Date(long), then
            // formatted with the shared DateFormatUtil pattern.
            billHolder.leftMsgTime.setText("报修时间：" + DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(repair.time)));
            billHolder.leftMsgTitle.setOnClickListener(new ItemOnclick(msgBean, posi));

            billHolder.chatLeftMsgLay.setOnClickListener(new ItemOnclick(msgBean, posi));
        } else {
            billHolder.rightMsgTitle.setText("报修单");
            billHolder.rightMsgCode.setText("报修单号：" + repair.code);
            billHolder.rightMsgName.setText("提交人：" + repair.name);
            billHolder.rightMsgTime.setText("报修时间：" + DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(repair.time)));
            billHolder.rightMsgTitle.setOnClickListener(new ItemOnclick(msgBean, posi));

            billHolder.chatRightMsgLay.setOnClickListener(new ItemOnclick(msgBean, posi));
        }
    }

    /**
     * 填充采购单消息
     */
    private void showPurchaseBill(ChatBean msgBean, PurchaseBean purchase, BillHolder billHolder, int posi) {
        // Same layout and click wiring as showRepairBill, with purchase labels and fields.
        if (ChatUtils.isChatTo(msgBean.from)) {// 接收收到消息
            billHolder.leftMsgTitle.setText("申购意向单");
            billHolder.leftMsgCode.setText("申购单号：" + purchase.code);
            billHolder.leftMsgName.setText("提交人：" + purchase.name);
            billHolder.leftMsgTime.setText("提交时间：" + DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(purchase.time)));
            billHolder.leftMsgTitle.setOnClickListener(new ItemOnclick(msgBean, posi));

            billHolder.chatLeftMsgLay.setOnClickListener(new ItemOnclick(msgBean, posi));
        } else {
            billHolder.rightMsgTitle.setText("申购意向单");
            billHolder.rightMsgCode.setText("申购单号：" + purchase.code);
            billHolder.rightMsgName.setText("提交人：" + purchase.name);
            billHolder.rightMsgTime.setText("提交时间：" + DateFormatUtil.LEAVE_FULL_FORMATE_WITH_SPACE.format(new Date(purchase.time)));
            billHolder.rightMsgTitle.setOnClickListener(new ItemOnclick(msgBean, posi));

            billHolder.chatRightMsgLay.setOnClickListener(new ItemOnclick(msgBean, posi));
        }
    }

    /**
     * Profile click for incoming avatars. It launches CustomerActivity with the sender's user id,
     * user type and project id.
     */
    private class HeadOnclick implements View.OnClickListener {
        ChatBean bean;

        public HeadOnclick(ChatBean bean) {
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            // Explicit intent built from the adapter's context, so it starts in that activity's
            // task.
            Intent intent = new Intent();
            intent.setClass(context, CustomerActivity.class);
            intent.putExtra("userid", bean.getUserId());
            intent.putExtra("usertype", bean.getUserType());
            intent.putExtra("projectid", bean.projectId);
            context.startActivity(intent);
        }
    }

    /**
     * One listener class handles content clicks for types 1, 2, 4 and 5. The position is fixed
     * when the row is bound and is used only by the file resend path.
     */
    private class ItemOnclick implements View.OnClickListener {
        ChatBean bean;
        int      position;

        public ItemOnclick(ChatBean bean, int position) {
            this.bean = bean;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            FileBean fileBean;
            // Types 0 and 3 fall through with no action. Voice clicks go through
            // VoicePlayClickListener instead.
            switch (bean.type) {
                case 1:
                case 2:
                    // Pictures and videos open the gallery with a one-item list built from the
                    // cached bean.picInfo that the bind step filled in.
                    ArrayList<PicInfo> imageBrowerList = new ArrayList<PicInfo>();
                    imageBrowerList.add(bean.picInfo);
                    imageBrower(imageBrowerList);
                    break;
                case 4:
                    fileBean = bean.file;
                    // A failed file (sendState 2) with a local path is re-queued. One without a
                    // path does nothing. A file that is not in the failed state is downloaded or
                    // opened instead.
                    if (bean.sendState == 2) {
                        if (StringUtil.isNotEmpty(fileBean.getPath())) {
                            bean.sendState = 0;
                            bean.createTime = Helper.getServerTime();
                            BLApp.getInstance().getMsgRecordDbHelper().updateMsgTime(bean.id, bean.createTime);
                            // With 5 messages and position 1, the bean is removed from index 1 and
                            // re-added at index 4, so its new server time keeps the list in time
                            // order for showMsgTime.
                            chatList.remove(position);
                            chatList.add(bean);
                            notifyDataSetChanged();

                            // 更新最近会话
                            sendBroad(bean);

                            // The bean is stored in ChatUtils.chatMap by id before
                            // FileUploadService starts, with function "chat" and a one-item file
                            // list.
                            ChatUtils.chatMap.put(bean.id, bean);
                            // 开启聊天的文件上传服务
                            ArrayList<FileBean> files = new ArrayList<FileBean>();
                            files.add(fileBean);
                            Intent fileSrvice = new Intent();
                            fileSrvice.setClass(context, FileUploadService.class);
                            fileSrvice.putExtra("function", "chat");
                            fileSrvice.putExtra("files", files);
                            context.startService(fileSrvice);
                        }
                    } else {
                        // 找本地文件
                        if (StringUtil.isEmpty(fileBean.getPath())) {
                            // Without a path, the expected local path is built from
                            // FileUtils.getImagePath and the name returned by getFileNameByOssid.
                            fileBean.setPath(
                                    FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(fileBean.getOssid(), fileBean.getName()));
                        }
                        File file = new File(fileBean.getPath());
                        // A missing local file starts a download. Status 12 is set and the list
                        // refreshed first, so the row shows the progress bar right away.
                        if (!file.exists()) {
                            // 下载文件
                            fileBean.setStatus(12);
                            notifyDataSetChanged();
                            // The record id is set before the download service starts, so the
                            // service gets a FileBean tied to this message.
                            fileBean.setRecordId(bean.id);
                            fileDownloadStart(fileBean);
                        } else {
                            openFile(fileBean);
                        }
                    }
                    break;
                case 5:
                    // A repair bill takes priority over a purchase bill. If neither was parsed
                    // during binding, the click does nothing.
                    if (null != bean.repair) {
                        Intent intent = new Intent();
                        intent.setClass(context, RepairDetailActivity.class);
                        intent.putExtra("id", bean.repair.id);
                        intent.putExtra("function", "repair");
                        context.startActivity(intent);
                    } else if (null != bean.purchase) {
                        Intent intent = new Intent();
                        intent.setClass(context, PurchaseDetailActivity.class);
                        intent.putExtra("id", bean.purchase.id);
                        intent.putExtra("function", "purchase");
                        context.startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * 重发
     */
    class ResetSend implements View.OnClickListener {
        /**
         * Resend handler for the warning icon. It holds the bean and the position captured when
         * the row was bound.
         */
        ChatBean bean;
        int      position;

        public ResetSend(ChatBean bean, int position) {
            this.bean = bean;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Only failed messages are resent, so a double tap after the first resend sets
            // sendState to 0 is ignored.
            if (bean.sendState != 2)
                return;

            // Resending is tied to ChatActivity because text and fallback sends go through its
            // sendMsg. With any other context the click does nothing.
            if (context instanceof ChatActivity) {
                bean.sendState = 0;
                bean.createTime = Helper.getServerTime();
                BLApp.getInstance().getMsgRecordDbHelper().updateMsgTime(bean.id, bean.createTime);
                // Moves the bean to the end of the list with a fresh createTime and records the
                // new time in the message DB before dispatching by type.
                chatList.remove(position);
                chatList.add(bean);
                notifyDataSetChanged();

                // 更新最近会话
                sendBroad(bean);
                // Media types with a local path are registered in chatMap and re-uploaded by their
                // upload service. Without a path they are sent again through sendMsg, and types 0
                // and 5 always use sendMsg.
                switch (bean.type) {
                    case 0:
                        ((ChatActivity) context).sendMsg(bean);
                        break;
                    case 1:
                        bean.sendState = 0;
                        if (StringUtil.isNotEmpty(bean.picInfo.getPath())) {
                            ArrayList<PicInfo> uploadPicInfo = new ArrayList<PicInfo>();
                            uploadPicInfo.add(bean.picInfo);

                            // Pictures go to UploadPicService with function "chat", the same
                            // service used for videos below.
                            ChatUtils.chatMap.put(bean.id, bean);
                            // 开启聊天的图片上传服务
                            Intent picService = new Intent();
                            picService.setClass(context, UploadPicService.class);
                            picService.putExtra("function", "chat");
                            picService.putExtra("files", uploadPicInfo);
                            context.startService(picService);
                        } else {
                            ((ChatActivity) context).sendMsg(bean);
                        }
                        break;
                    case 2:
                        if (StringUtil.isNotEmpty(bean.picInfo.getPath())) {
                            ArrayList<PicInfo> uploadVideoInfo = new ArrayList<PicInfo>();
                            uploadVideoInfo.add(bean.picInfo);
                            ChatUtils.chatMap.put(bean.id, bean);
                            // 开启聊天的视频上传服务
                            Intent videoIntent = new Intent();
                            videoIntent.putExtra("function", "chat");
                            videoIntent.setClass(context, UploadPicService.class);
                            videoIntent.putExtra("files", uploadVideoInfo);
                            context.startService(videoIntent);
                        } else {
                            ((ChatActivity) context).sendMsg(bean);
                        }
                        break;
                    case 3:
                        // Voice uses VoiceUploadService with a one-item VoiceBean list under the
                        // same "files" key as the other services.
                        if (StringUtil.isNotEmpty(bean.voice.path)) {
                            ArrayList<VoiceBean> uploadVoice = new ArrayList<VoiceBean>();
                            uploadVoice.add(bean.voice);

                            ChatUtils.chatMap.put(bean.id, bean);
                            Intent voiceIntent = new Intent();
                            voiceIntent.setClass(context, VoiceUploadService.class);
                            voiceIntent.putExtra("function", "chat");
                            voiceIntent.putExtra("files", uploadVoice);
                            context.startService(voiceIntent);
                        } else {
                            ((ChatActivity) context).sendMsg(bean);
                        }
                        break;
                    case 4:
                        if (StringUtil.isNotEmpty(bean.file.getPath())) {
                            ArrayList<FileBean> files = new ArrayList<FileBean>();
                            files.add(bean.file);

                            ChatUtils.chatMap.put(bean.id, bean);
                            Intent fileSrvice = new Intent();
                            fileSrvice.setClass(context, FileUploadService.class);
                            fileSrvice.putExtra("function", "chat");
                            fileSrvice.putExtra("files", files);
                            context.startService(fileSrvice);
                        } else {
                            ((ChatActivity) context).sendMsg(bean);
                        }
                        break;
                    case 5:
                        ((ChatActivity) context).sendMsg(bean);
                        break;
                }
            }
        }
    }

    /**
     * Opens MediaGalleryActivity on the first item of the list with deletion turned off.
     */
    private void imageBrower(ArrayList<PicInfo> list) {
        Intent intent = new Intent();
        intent.setClass(context, MediaGalleryActivity.class);
        intent.putExtra("needdelete", false);
        intent.putExtra("list", list);
        intent.putExtra("offset", 0);
        context.startActivity(intent);
    }

    /**
     * 文件下载
     *
     * @param fileBeanRef
     */
    private void fileDownloadStart(FileBean fileBeanRef) {
        // A FileBean without an id gets a random UUID, so the download always has an identifier.
        if (StringUtil.isEmpty(fileBeanRef.getId()))
            fileBeanRef.setId(UUID.randomUUID().toString());

        // The runnable id is set to the same value as the file id before the bean is handed to
        // FileDownloadService in a one-item list.
        fileBeanRef.setRunnableId(fileBeanRef.getId());

        ArrayList<FileBean> waitDownloadFile = new ArrayList<FileBean>();
        waitDownloadFile.add(fileBeanRef);
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.putExtra("waitDownloadFile", waitDownloadFile);
        context.startService(intent);
    }

    /**
     * 打开文件
     *
     * @param fileBenRef
     */
    private void openFile(FileBean fileBenRef) {
        // An empty path shows a short toast and returns without trying to open anything.
        if (StringUtil.isEmpty(fileBenRef.getPath())) {
            T.showShort(BLApp.getInstance(), "文件路径为空");
            return;
        }

        // The fallback runs only when OpenFileUtil cannot open the path directly. It splits the
        // path into a directory and a file name and tries again.
        if (!OpenFileUtil.openFile(context, fileBenRef.getPath())) {
            if (!StringUtil.isEmpty(fileBenRef.getOriName())) {// 源名称存在
                String oriName = fileBenRef.getOriName();
                String realFileName = oriName;
                if (!StringUtil.isEmpty(fileBenRef.getOssid())) {
                    realFileName = FileUtils.getFileNameByOssid(fileBenRef.getOssid(), oriName);
                }
                // With path "/a/b/report.pdf" and oriName "report.pdf", i is 5, so the directory
                // is "/a/b" without its trailing separator. A name that is not found, or that
                // starts at index 0, shows the toast instead.
                int i = fileBenRef.getPath().indexOf(fileBenRef.getOriName());
                if (i > 0) {
                    // The name passed is built by getFileNameByOssid when an ossid exists,
                    // otherwise it is the original name.
                    OpenFileUtil.openFile(context, fileBenRef.getPath().substring(0, i - 1), realFileName);
                } else {
                    T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
                }
            } else {// 源名称为空
                // With no original name, the display name is searched for in the path and the
                // directory is rebuilt the same way.
                int i = fileBenRef.getPath().indexOf(fileBenRef.getName());
                CAMLog.v("respone", "getPath=" + fileBenRef.getPath() + " Name=" + fileBenRef.getName());
                // Only a name that is not found (-1) leads to the toast in this branch.
                if (i != -1) {
                    String GuName = fileBenRef.getName();
                    String realFileName = GuName;
                    if (!StringUtil.isEmpty(fileBenRef.getOssid())) {
                        realFileName = FileUtils.getFileNameByOssid(fileBenRef.getOssid(), GuName);
                    }
                    OpenFileUtil.openFile(context, fileBenRef.getPath().substring(0, i - 1), realFileName);
                } else {
                    T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
                    return;
                }
            }
        }
    }

    /**
     * 通知聊天页更新最近会话
     *
     * @param bean
     */
    public void sendBroad(ChatBean bean) {
        // Wraps the bean in a one-item list for ChatActivity.sendRecent. The context must be a
        // ChatActivity, since the cast is not checked here.
        ArrayList<ChatBean> list = new ArrayList<ChatBean>();
        list.add(bean);
        ((ChatActivity) context).sendRecent(list);
    }
}
