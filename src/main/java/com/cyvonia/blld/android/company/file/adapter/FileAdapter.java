/*
 * Binds a list of FileBean entries to rows of a ListView. Each row shows the name, a suffix-based
 * icon, the size, an optional title, devices, customer and bill number, a progress bar and a
 * selection checkbox. Taps are routed by the file's numeric status: a failed entry goes back to
 * the host through CallBack, a downloadable one is handed to FileDownloadService once storage
 * permission is granted, and a finished one is opened locally. The select and edit flags fix a
 * row's layout when it is inflated. The edit-mode operation button removes entries from the shared
 * list or stops running transfers through app-wide controllers, then refreshes the list.
 */
package com.cyvonia.blld.android.company.file.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.bean.FileMap;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.OpenFileUtil;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.project.util.ProjectUtil;
import com.cyvonia.blld.android.company.transfer.utils.DownFile;
import com.cyvonia.blld.android.company.transfer.utils.FileUpload;
import com.cyvonia.blld.android.company.transfer.utils.UploadFile;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter implements ConstantField, JsonConst {
    private Context mContext = null;
    /**
     * The constructor keeps the caller's list reference, so removals made by OperaClick also
     * change the caller's list.
     */
    private ArrayList<FileBean> fileList = null;
    private CallBack callBack;
    /**
     * Holder reads select and edit when a row is built, and setView and OperaClick also read edit;
     * existing rows only change once getView rebuilds them.
     */
    private boolean select;
    private boolean edit;

    /**
     * Screen dimensions fetched once in the constructor; they size the select column and the file
     * icon.
     */
    private LayoutProportion lp;
    /**
     * Requested again before every download start, so a revoked permission is caught on the next
     * tap.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private LocalCallBack localCallBack = null;

    public FileAdapter(Context context, ArrayList<FileBean> fileList){
        mContext = context;
        this.fileList = fileList;
        lp=BLApp.getInstance().getProportion();
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void setLocalCallBack(LocalCallBack localCallBack) {
        this.localCallBack = localCallBack;
    }

    /**
     * Only affects rows that getView builds later, because getView compares each holder's stored
     * flags with the current ones.
     */
    public void setSelect(boolean select){
        this.select = select;
    }

    public void setEdit(boolean edit){
        this.edit = edit;
    }

    @Override
    public int getCount() {
        // Returns 0 for both a null and an empty list, so the ListView shows no rows in either
        // case.
        if (null != fileList && fileList.size() > 0) {
            return fileList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null for a null or empty list; any other index goes straight to ArrayList.get,
        // which throws on an out-of-range position.
        if (null != fileList && fileList.size() > 0) {
            return fileList.get(arg0);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row is reused only if its holder was built under the same select and edit
        // values; for example, after setEdit(true) a row inflated with edit false is thrown away
        // and a new one is inflated.
        if(convertView==null||((Holder) convertView.getTag()).select!=select||((Holder) convertView.getTag()).edit!=edit){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_doc, null);
            holder=new Holder(convertView);
            convertView.setTag(holder);
        }else {
            holder=(Holder) convertView.getTag();
        }
        // Runs on every call, reused row or not, because a recycled row still holds the previous
        // file's text, visibility and listeners.
        setView(position, holder);
        return convertView;
    }

    /**
     * The holder caches the row's child views, and its mode-dependent layout is fixed at
     * construction; getView builds a new row when select or edit has changed since.
     */
    class Holder {
        /**
         * Copies the adapter's flags at construction so getView can later tell whether this row's
         * layout is stale.
         */
        final boolean select = FileAdapter.this.select, edit = FileAdapter.this.edit;

        LinearLayout itemLayout = null;

        ImageView icon;
        ImageView selectIcon;
        TextView title;
        TextView name;
        TextView devices;
        TextView customer;
        TextView billNum;

        TextView size;
        RelativeLayout selectLay;
        TextView operatv;
        ProgressBar pb;
        View line;
        ImageView failIcon;

        public Holder(View convertView) {
            failIcon = (ImageView) convertView.findViewById(R.id.file_fail_icon);
            icon = (ImageView) convertView.findViewById(R.id.meet_item_icon);
            selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
            title = (TextView) convertView.findViewById(R.id.file_title_tv);
            name = (TextView) convertView.findViewById(R.id.meet_item_name);
            devices = (TextView) convertView.findViewById(R.id.device_tv);
            customer = (TextView) convertView.findViewById(R.id.customer_tv);
            billNum = (TextView) convertView.findViewById(R.id.billnum_tv);
            operatv = (TextView) convertView.findViewById(R.id.opera_tv);
            size = (TextView) convertView.findViewById(R.id.meet_item_size);
            pb = (ProgressBar) convertView.findViewById(R.id.meet_item_pb);
            itemLayout = (LinearLayout) convertView.findViewById(R.id.meet_item_layout);

            selectLay=convertView.findViewById(R.id.select_layout);
            line=convertView.findViewById(R.id.item_divider);
            // select and edit are read only when a row is first inflated; a row built under other
            // flags is not recycled.
            if(select||edit){
                selectLay.setVisibility(View.VISIBLE);
                // Select mode wins when both flags are set: it shows the divider and checkbox and
                // sets the select column to 10% of screen width, e.g. 1080 px wide gives 108 px,
                // while edit mode alone shows the operation text.
                if(select){
                    line.setVisibility(View.VISIBLE);
                    selectIcon.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = selectLay.getLayoutParams();
                    double v=lp.screenW*0.1;
                    layoutParams.width= (int) v;
                }else if(edit){
                    operatv.setVisibility(View.VISIBLE);
                }
            }
            // The icon becomes a square with side screenH × 0.095 × 0.65, truncated by the int
            // cast; on a 1920 px tall screen that is 118.56, so 118 px.
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
        double v=lp.screenH*0.095*0.65;
            layoutParams.height= (int) v;
            ViewGroup.LayoutParams layoutParams1 = icon.getLayoutParams();
            double v1=lp.screenH*0.095*0.65;
            layoutParams1.width= (int) v1;
        }


    }

    /**
     * Every optional field is either filled or hidden or blanked, so no text from the row's
     * previous file stays visible; the name is blanked rather than hidden, so the row keeps its
     * height.
     */
    private void setView(int position, final Holder convertView) {
        final FileBean file = fileList.get(position);
        // Status 3 shows the failure icon, and tapping it asks the host to upload again through
        // UploadClick.
        if (file.getStatus() == 3) {
            convertView.failIcon.setVisibility(View.VISIBLE);
            convertView.failIcon.setOnClickListener(new UploadClick(file));
        } else {
            convertView.failIcon.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(file.title)) {
            convertView.title.setVisibility(View.VISIBLE);
            convertView.title.setText(file.title);
        } else convertView.title.setVisibility(View.GONE);

        if (StringUtil.isNotEmpty(file.getName())) {
            convertView.name.setText(file.getName());
        } else convertView.name.setText("");

        // The device list is formatted by ProjectUtil.getDeviceStr, and an empty result hides the
        // devices line.
        String deviceStr = ProjectUtil.getDeviceStr(file.devices);
        if (StringUtil.isNotEmpty(deviceStr)) {
            convertView.devices.setVisibility(View.VISIBLE);
            convertView.devices.setText(deviceStr);
        } else convertView.devices.setVisibility(View.GONE);

        if (StringUtil.isNotEmpty(file.customer)) {
            convertView.customer.setVisibility(View.VISIBLE);
            convertView.customer.setText(file.customer);
        } else {
            convertView.customer.setVisibility(View.GONE);
            convertView.customer.setText("");
        }

        if (StringUtil.isNotEmpty(file.billNum)) {
            convertView.billNum.setVisibility(View.VISIBLE);
            convertView.billNum.setText(file.billNum);
        } else {
            convertView.billNum.setVisibility(View.GONE);
            convertView.billNum.setText("");
        }

        convertView.icon.setBackgroundResource(FileUtils.getFileSuffixResId(file.getName()));
        convertView.size.setText(FileUtils.FormetFileSize(file.getSize()));
        // The bar is visible only for statuses 1 and 12, but its progress is set on every bind, so
        // the bar is already up to date when it reappears.
        if (file.getStatus() == 1 || file.getStatus() == 12) {
            convertView.pb.setVisibility(View.VISIBLE);
        } else {
            convertView.pb.setVisibility(View.GONE);
        }
        convertView.pb.setProgress(file.getProgress());

        // The checkbox shows as selected exactly when FileMap.tempMap holds an entry for this
        // file's path; a null path simply looks up a null key.
        if(FileMap.tempMap.get(file.getPath())==null){
            convertView.selectIcon.setBackgroundResource(R.drawable.list_checkbox_n_small);
        }else {
            convertView.selectIcon.setBackgroundResource(R.drawable.item_selected);
        }
        // New listeners are built on each bind so they capture this position's FileBean, not the
        // one the recycled row showed before.
        convertView.selectLay.setOnClickListener(new SelectClickListener(convertView.selectIcon,file,position));
        convertView.itemLayout.setOnClickListener(new ItemOnclick(file));
        if (edit) {
            convertView.operatv.setOnClickListener(new OperaClick(file));
        }
    }

    /**
     * Row tap: status 3 asks the host to re-upload, statuses 5, 8 and 9 start a download, statuses
     * 2 and 4 open the file, and any other status is ignored.
     */
    private class ItemOnclick implements View.OnClickListener {
        FileBean fileBean;

        public ItemOnclick(FileBean file) {
            fileBean = file;
        }

        @Override
        public void onClick(View v) {
            if (fileBean.getStatus() == 3) {
                if (callBack != null)
                    callBack.reUpload(fileBean);
            } else if (fileBean.getStatus() == 5
                    || fileBean.getStatus() == 8
                    || fileBean.getStatus() == 9) {
                // The status changes to 12 and the list refreshes before the permission prompt, so
                // the progress bar shows at once, even if permission is later denied.
                fileBean.setStatus(12);
                notifyDataSetChanged();
                fileDownloadStart(fileBean);
            } else if (fileBean.getStatus() == 2
                    || fileBean.getStatus() == 4) {
                openFile(fileBean);
            }
        }
    }

    /**
     * Implemented by the host to handle a re-upload, reached from both the failure icon and a row
     * tap on a status-3 file.
     */
    public interface CallBack {
        void reUpload(FileBean file);
    }

    /**
     * Only forwards the checkbox view and the file to LocalCallBack; the adapter itself neither
     * changes the icon nor touches FileMap here.
     */
    private class SelectClickListener implements View.OnClickListener {

        ImageView item;
        FileBean file;
        int position;

        public SelectClickListener(ImageView convertView, FileBean file, int position) {
            this.item = convertView;
            this.file = file;
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            if (localCallBack != null)
                localCallBack.onListenseleFile(item, file);
        }
    }

    public interface LocalCallBack {
        void onListenseleFile(ImageView selecImg, FileBean file);
    }

    /**
     * On grant, the file's runnableId defaults to its id, so fileUpDoneCancel can later find the
     * download task under the same key. On denial, a settings dialog opens, and the cast requires
     * mContext to be an Activity.
     */
    private void fileDownloadStart(final FileBean file) {
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
                if (StringUtil.isEmpty(file.getRunnableId())) {
                    file.setRunnableId(file.getId());
                }
                // A single-element ArrayList is put in as a Serializable extra, which the service
                // reads under the key waitDownloadFile.
                ArrayList<FileBean> list = new ArrayList<>();
                list.add(file);
                Intent intent = new Intent(mContext, FileDownloadService.class);
                intent.putExtra("waitDownloadFile", list);
                mContext.startService(intent);
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                Helper.showGoSettingDlg((Activity) mContext, noPermissions);
            }
        });
    }

    /**
     * First tries to open the full path. If that fails, it splits the path at the display name
     * (oriName if set, else name) and opens the part before the separator as a directory, passing
     * the file name, mapped through the ossid when one is set. For example, path /sdcard/dl/a.pdf
     * with oriName a.pdf gives index 11 and the directory /sdcard/dl.
     */
    private void openFile(FileBean fileBean) {
        if (StringUtil.isEmpty(fileBean.getPath())) {
            T.showShort(BLApp.getInstance(), "文件路径为空");
        } else {
            if (!OpenFileUtil.openFile(mContext, fileBean.getPath())) {
                String fileName;
                if (!StringUtil.isEmpty(fileBean.getOriName())) {
                    fileName = fileBean.getOriName();
                    if (!StringUtil.isEmpty(fileBean.getOssid())) {
                        fileName = FileUtils.getFileNameByOssid(fileBean.getOssid(), fileName);
                    }
                    // The oriName branch needs the name to start after position 0, and a not-found
                    // index of -1 shows the toast; the name branch below only rejects -1.
                    int oriIndex = fileBean.getPath().indexOf(fileBean.getOriName());
                    if (oriIndex > 0) {
                        OpenFileUtil.openFile(mContext, fileBean.getPath().substring(0, oriIndex - 1), fileName);
                    } else {
                        T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
                    }
                } else {
                    int index = fileBean.getPath().indexOf(fileBean.getName());
                    CAMLog.v("respone", "getPath=" + fileBean.getPath() + " Name=" + fileBean.getName());
                    if (index != -1) {
                        fileName = fileBean.getName();
                        if (!StringUtil.isEmpty(fileBean.getOssid())) {
                            fileName = FileUtils.getFileNameByOssid(fileBean.getOssid(), fileName);
                        }
                        OpenFileUtil.openFile(mContext, fileBean.getPath().substring(0, index - 1), fileName);
                    } else {
                        T.showShort(BLApp.getInstance(), "文件可能被重命名、移动、删除或未下载");
                    }
                }
            }
        }
    }

    /**
     * Edit-mode operation button, chosen by status at the moment of the click: statuses 0, 2 and 3
     * remove the entry; 1 removes it and stops its transfer; 4 and 5/8/9 either open or download,
     * or, with edit on, remove; 12 returns to 8 and stops the transfer. Any other status only
     * refreshes.
     */
    private class OperaClick implements View.OnClickListener {
        private FileBean fileBean;

        public OperaClick(FileBean fileBean) {
            this.fileBean = fileBean;
        }

        @Override
        public void onClick(View arg0) {
            switch (fileBean.getStatus()) {
                case 0:
                    fileList.remove(fileBean);
                    break;
                case 1:
                    fileList.remove(fileBean);
                    //通知下载和上传终止下载
                    fileUpDoneCancel(fileBean);
                    break;
                case 2:
                case 3:
                    fileList.remove(fileBean);
                    break;
                case 4:
                    if (!edit) {
                        openFile(fileBean);
                    } else {
                        fileList.remove(fileBean);
                    }
                    break;
                case 5:
                case 8:
                case 9:
                    // The status becomes 12 even in the removal branch, and since the object is
                    // shared it stays 12 for anyone else who holds it.
                    fileBean.setStatus(12);
                    if (!edit) {
                        fileDownloadStart(fileBean);
                    } else {
                        fileList.remove(fileBean);
                    }
                    break;
                case 12:
                    fileBean.setStatus(8);
                    fileUpDoneCancel(fileBean);
                    break;
            }

            // Runs after every branch, including statuses the switch does not list, so removals
            // and status changes show at once.
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the runnableId in three app-wide controllers (simple upload, download and
     * multi-file upload) and stops whichever holds a task. A null file or an empty runnableId
     * skips everything, including the refresh.
     */
    private void fileUpDoneCancel(FileBean fileBean) {
        if (fileBean != null && !StringUtil.isEmpty(fileBean.getRunnableId())) {
            FileUpload fileUpload = BLApp.getInstance().getSimpleFileRunnableControlInst().getFileUpload(fileBean.getRunnableId());
            DownFile downFile = BLApp.getInstance().getDownFileRunnableControlInst().getDownFile(fileBean.getRunnableId());
            UploadFile uploadFile = BLApp.getInstance().getMultiFileUpControlInst().getUploadFile(fileBean.getRunnableId());
            if (fileUpload != null) {
                fileUpload.setCancel();
            }
            if (downFile != null) {
                downFile.stop();
            }
            if (uploadFile != null) {
                uploadFile.stop();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Failure-icon tap; it does nothing when no CallBack has been set.
     */
    private class UploadClick implements View.OnClickListener {
        private FileBean fileBean;

        public UploadClick(FileBean fileBean) {
            this.fileBean = fileBean;
        }

        @Override
        public void onClick(View arg0) {
            if (callBack != null) {
                callBack.reUpload(fileBean);
            }
        }
    }
}
