/*
 * Binds a list of DeviceListBean records to recycled device_list_item rows, showing each non-empty
 * field as a labelled line and hiding the rest. getView inflates a row or reuses one with its
 * cached Holder, then setView fills it. The specification lines appear only when isDeviceBind was
 * set at construction. A row tap does one of two things: when isSelect is set, it returns the
 * device to DeviceListAcitivty as a result; otherwise, once location permissions are granted, it
 * opens DeviceDetailActivity with the device id. A photo tap opens MediaGalleryActivity at that
 * picture, and selectId, set by callers, marks the matching row with an icon.
 */
package com.cyvonia.blld.android.company.module.device.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.picture.adapter.ImageGridAdapter;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter implements JsonConst {

	/**
	 * Backing data, replaced wholesale by setList and read by position in getCount, getItem and
	 * setView, so it must not be null.
	 */
	private ArrayList<DeviceListBean> list;

	/**
	 * When true, tapping a row hands the device back to the calling activity instead of opening
	 * its details.
	 */
	private boolean isSelect;

	private Context mContext;
	/**
	 * Id of the device to mark with the enter_img icon. It is compared with bean.id on every bind,
	 * so a change only shows once rows are rebound, for example after notifyDataSetChanged.
	 */
	public String selectId;

	/**
	 * Location permissions requested before the detail screen is opened.
	 */
	private String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Gates the five specification lines (model, brand, texture, thickness, technical parameters);
	 * when false they are always hidden.
	 */
	private boolean isDeviceBind;

	public DeviceListAdapter(Context mContext,
			ArrayList<DeviceListBean> list, boolean isSelect,boolean isDeviceBind) {
		this.list = list;
		this.isSelect = isSelect;
		this.isDeviceBind = isDeviceBind;
		this.mContext = mContext;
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
		// The position doubles as the id, so ids follow list order rather than device identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.device_list_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setView(holder, position);
		return convertView;
	}

	/**
	 * Every optional line is explicitly shown or hidden on each bind, because a recycled row may
	 * still carry the visibility state of a different device.
	 */
	private void setView(Holder holder, int position) {

		final DeviceListBean bean = list.get(position);

		holder.deviceTv.setText(bean.name);
		if (StringUtil.isEmpty(bean.company)) {
			holder.companyTv.setVisibility(View.GONE);
		} else {
			holder.companyTv.setVisibility(View.VISIBLE);
			holder.companyTv.setText("客户：" + bean.company);
		}

		if (StringUtil.isEmpty(bean.project)) {
			holder.projectTv.setVisibility(View.GONE);
		} else {
			holder.projectTv.setVisibility(View.VISIBLE);
			holder.projectTv.setText("项目：" + bean.project);
		}

		if (StringUtil.isEmpty(bean.prodline)) {
			holder.prodlineTv.setVisibility(View.GONE);
		} else {
			holder.prodlineTv.setVisibility(View.VISIBLE);
			holder.prodlineTv.setText("生产线：" + bean.prodline);
		}

		if(isDeviceBind){
			if (StringUtil.isEmpty(bean.model)) {
				holder.modelTv.setVisibility(View.GONE);
			} else {
				holder.modelTv.setText("规格型号：" + bean.model);
				holder.modelTv.setVisibility(View.VISIBLE);
			}
			if (StringUtil.isEmpty(bean.brand)) {
				holder.brandTv.setVisibility(View.GONE);
			} else {
				holder.brandTv.setText("品牌：" + bean.brand);
				holder.brandTv.setVisibility(View.VISIBLE);
			}

			if (StringUtil.isEmpty(bean.texture)) {
				holder.textureTv.setVisibility(View.GONE);
			} else {
				holder.textureTv.setText("喷涂材质：" + bean.texture);
				holder.textureTv.setVisibility(View.VISIBLE);
			}

			if (StringUtil.isEmpty(bean.thickness)) {
				holder.thicknessTv.setVisibility(View.GONE);
			} else {
				holder.thicknessTv.setText("喷涂厚度：" + bean.thickness);
				holder.thicknessTv.setVisibility(View.VISIBLE);
			}

			if (StringUtil.isEmpty(bean.tecparam)) {
				holder.tecparamTv.setVisibility(View.GONE);
			} else {
				holder.tecparamTv.setText("技术参数：" + bean.tecparam);
				holder.tecparamTv.setVisibility(View.VISIBLE);
			}
		}else{
			holder.modelTv.setVisibility(View.GONE);
			holder.brandTv.setVisibility(View.GONE);
			holder.textureTv.setVisibility(View.GONE);
			holder.thicknessTv.setVisibility(View.GONE);
			holder.tecparamTv.setVisibility(View.GONE);
		}

		if (StringUtil.isEmpty(bean.location)) {
			holder.locationTv.setVisibility(View.GONE);
		} else {
			holder.locationTv.setText("位置：" + bean.location);
			holder.locationTv.setVisibility(View.VISIBLE);
		}

		if (StringUtil.isEmpty(bean.locnumber)) {
			holder.locnumberTv.setVisibility(View.GONE);
		} else {
			holder.locnumberTv.setText("位号：" + bean.locnumber);
			holder.locnumberTv.setVisibility(View.VISIBLE);
		}

		if (StringUtil.isEmpty(bean.workshop)) {
			holder.workshopTv.setVisibility(View.GONE);
		} else {
			holder.workshopTv.setText("工段：" + bean.workshop);
			holder.workshopTv.setVisibility(View.VISIBLE);
		}

		// A maintenance date of zero or less counts as none; otherwise the value is treated as
		// epoch milliseconds and formatted with StringUtil.SIMPLE_DATE.
		if (bean.maintaindate <=0) {
			holder.maintendateTv.setVisibility(View.GONE);
		} else {
			holder.maintendateTv.setText("预计保养日期："
					+ StringUtil.SIMPLE_DATE.format(new Date(bean.maintaindate)));
			holder.maintendateTv.setVisibility(View.VISIBLE);
		}

		// Type 0 and type 1 choose between the two association-status labels; the view is made
		// visible first on every bind.
		holder.typeTv.setVisibility(View.VISIBLE);
		switch (bean.type) {
		case 0:
			holder.typeTv.setText("未关联");
			break;
		case 1:
			holder.typeTv.setText("已关联");
			break;
		}

		// Only the row whose id equals selectId shows the marker, and a null selectId hides it on
		// all rows.
		if (selectId != null && selectId.equals(bean.id)) {
			holder.ivSelect.setVisibility(View.VISIBLE);
		} else {
			holder.ivSelect.setVisibility(View.GONE);
		}
		// A new ImageGridAdapter is built on every bind, so a recycled row's grid shows this
		// device's pictures rather than those of the row's previous device.
		if (bean.pictures != null && bean.pictures.size() > 0) {
			holder.photoGrid.setVisibility(View.VISIBLE);
			holder.photoGrid.setAdapter(new ImageGridAdapter(0, bean.pictures,
					mContext, BLApp.getInstance().getImageWorkerObj()));
			holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Taps on a picture whose upload progress is 101 are ignored; any other tap
					// plays the fade animation and opens the gallery at the tapped index.
					if (bean.pictures.get(position).getUpload_progress() != 101) {
						view.startAnimation(AnimationUtils.loadAnimation(
								mContext, R.anim.grid_item_alpha_anim));
						imageBrower(position, bean.pictures);
					}
				}

			});
		} else {
			holder.photoGrid.setVisibility(View.GONE);
		}
		// The listener captures this position's bean and replaces whatever listener the recycled
		// row had before.
		holder.item.setOnClickListener(new ItemClick(bean));
	}

	/**
	 * Holds the given list reference rather than a copy, then asks attached views to rebind.
	 */
	public void setList(ArrayList<DeviceListBean> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Sends the full picture list plus the tapped offset, so the gallery can start at that
	 * picture, with the needdelete extra set to false.
	 */
	private void imageBrower(int position, ArrayList<PicInfo> urls2) {
		Intent intent = new Intent();
		intent.setClass(mContext, MediaGalleryActivity.class);
		intent.putExtra("needdelete", false);
		intent.putExtra("list", urls2);
		intent.putExtra("offset", position);
		mContext.startActivity(intent);
	}

	/**
	 * Row click handler bound to one device at bind time.
	 */
	class ItemClick implements View.OnClickListener {
		DeviceListBean bean;

		public ItemClick(DeviceListBean bean) {
			this.bean = bean;
		}

		@Override
		public void onClick(View v) {
			// In select mode the device goes back as the "device" extra with RESULT_OK and the
			// activity finishes; if the context is any other kind of activity, the tap does
			// nothing.
			if (isSelect) {
				Intent intent = new Intent();
				intent.putExtra("device", bean);
				if (mContext instanceof DeviceListAcitivty) {
					((DeviceListAcitivty) mContext).setResult(
							((DeviceListAcitivty) mContext).RESULT_OK, intent);
					((DeviceListAcitivty) mContext).finish();
				}
			} else {
				// Permissions are requested through Helper, and only a grant opens the detail
				// screen with the device id. A denial shows a settings dialog, which requires
				// mContext to be an Activity because of the cast.
				Helper.getPermission(BLApp.getInstance(),perms,new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						Intent intent = new Intent();
						intent.setClass(mContext, DeviceDetailActivity.class);
						intent.putExtra("deviceid", bean.id);
						mContext.startActivity(intent);
					}

					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> deniedPermissions) {
						super.onPermissionDenied(deniedPermissions);
						Helper.showGoSettingDlg((Activity) mContext, deniedPermissions);
					}
				});
			}
		}
	}

	/**
	 * Caches a row's child views, looked up once per inflated row.
	 */
	class Holder {
		LinearLayout item;
		TextView deviceTv;
		TextView companyTv; 
		TextView projectTv;
		TextView prodlineTv;
		TextView locationTv;
		TextView locnumberTv; 
		TextView workshopTv;
		TextView maintendateTv;
		
		TextView modelTv;	//设备规格型号	
		TextView brandTv;	//设备品牌
		TextView textureTv;	//喷涂材质
		TextView thicknessTv;	//喷涂厚度
		TextView tecparamTv;	//技术参数
		TextView typeTv;

		NoScrollGrid photoGrid;
		ImageView ivSelect;

		Holder(View v) {
			item = (LinearLayout) v.findViewById(R.id.list_item);
			deviceTv = (TextView) v.findViewById(R.id.device_name);
			companyTv = (TextView) v.findViewById(R.id.company_text); 
			projectTv = (TextView) v.findViewById(R.id.project_text);
			prodlineTv = (TextView) v.findViewById(R.id.prodline_text);
			locationTv = (TextView) v.findViewById(R.id.location_text);
			locnumberTv = (TextView) v.findViewById(R.id.locnumber_text); 
			workshopTv = (TextView) v.findViewById(R.id.workshop_text);
			maintendateTv = (TextView) v.findViewById(R.id.maintendate_text);
			modelTv = (TextView) v.findViewById(R.id.model_text);
			brandTv = (TextView) v.findViewById(R.id.brand_text);
			textureTv = (TextView) v.findViewById(R.id.texture_text);
			thicknessTv = (TextView) v.findViewById(R.id.thickness_text);
			tecparamTv= (TextView) v.findViewById(R.id.tecparam_text);
			typeTv = (TextView) v.findViewById(R.id.type_text);
			ivSelect = (ImageView) v.findViewById(R.id.enter_img);
			photoGrid = (NoScrollGrid) v.findViewById(R.id.list_item_grid);
			// A transparent selector removes the grid's default pressed highlight, leaving the
			// fade animation as the tap feedback.
			photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
