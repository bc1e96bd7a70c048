/*
 * Shows a local text file in a TextView, reading it whole and decoding it as GBK. The path and
 * title come from the "filepath" and "filename" Intent extras. The back area closes the screen,
 * and the top-right area, visible only when "show_right_btn" is true, calls gotoDetail.
 */
package com.cyvonia.blld.android.company.file.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextActivity extends BaseWatcherActivity implements JsonConst, ConstantField {

	private FileBean fileBean;
	private TextView titleTxt;
	private TextView content;
	private RelativeLayout rightLay;
	LayoutProportion layoutProportion;
	private boolean showDel;
	private int type;
	/**是否显示右上角菜单*/
	private Boolean showRightBtn;
	private ImageView gobackImage;
	private RelativeLayout backLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txt_layout);
		layoutProportion = BLApp.getInstance().getProportion();
		fileBean = (FileBean) getIntent().getSerializableExtra("extra_file_bean");
		type = getIntent().getIntExtra("type", 0);
		showDel = getIntent().getBooleanExtra("show_del_btn", false);
		showRightBtn = getIntent().getBooleanExtra("show_right_btn", false);
		initView();
		initEvent();

	}

	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDetail();
			}
		});
	}

	private void gotoDetail(){
	}

	private void initView() {
		gobackImage = (ImageView) findViewById(R.id.commu_title_left_image);
		backLayout =(RelativeLayout) findViewById(R.id.backLayout);
		rightLay = (RelativeLayout) findViewById(R.id.doc_title_rigth);
		Helper.setHeightAndWidth(gobackImage, layoutProportion.title_backH,
				layoutProportion.title_backW);
		titleTxt = (TextView) findViewById(R.id.doc_name);
		String fpath = getIntent().getStringExtra("filepath");
		String fname = getIntent().getStringExtra("filename");
		titleTxt.setText(fname);
		// Caps the title at 65% of the layout width; a layoutW of 1080 gives 702.
		titleTxt.setMaxWidth((int) (layoutProportion.layoutW * 0.65));
		content = (TextView) findViewById(R.id.txt_content);
		if (showRightBtn) {
			rightLay.setVisibility(View.VISIBLE);
		} else {
			rightLay.setVisibility(View.INVISIBLE);
		}
		// Tries filename inside the filepath directory first, then filepath alone as the file; if
		// neither exists, a toast is shown and the content stays empty.
		File file = new File(fpath, fname);
		if(!file.exists()){
			file = new File(fpath);
			if(!file.exists()){
				T.showShort(this, "您所选的文件不存在或已删除");
				return;
			}
		}
		BufferedReader reader = null;
		try {
			// Bytes are decoded as GBK, so non-ASCII text in a file saved in another encoding can
			// show wrong characters.
			InputStreamReader input = new InputStreamReader(new FileInputStream(
					file),"GBK");
			reader = new BufferedReader(input);
			StringBuilder builder = new StringBuilder();
			String temp = null;
			// Each line is appended to the builder, so the whole file is held in memory before it
			// is shown.
			while ((temp = reader.readLine()) != null) {
				// readLine() drops the line terminator, so it is added back.
				builder.append(temp).append('\n');
			}
			content.setText(builder.toString());
		} catch (FileNotFoundException e) {
			// Read errors are only printed, and the content view is then left without text.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the wrapped reader and file stream; reader is
			// null only if opening the file failed.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
