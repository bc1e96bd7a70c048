/*
 * Wraps an EditText from customform_plugin_search as a search field with a delete icon. By default
 * the icon clears the text, and it is shown only while text is present. Callers attach their own
 * listeners for the keyboard action, the search label and the delete icon.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;

public class FormSearchView extends RelativeLayout {

    private Context mContext;
    private RelativeLayout item;
    private RelativeLayout searchLay;
    private EditText editText;
    private ImageView searchIcon;
    private ImageView delIcon;
    private TextView searchTv;
    private BLApp app;
    private LayoutProportion lp;
    private String hint;
    
    public FormSearchView(Context context,String hint) {
        super(context);
        this.mContext = context;
        app = BLApp.getInstance();
        lp = app.getProportion();
        this.hint = hint;
        initView();
        initEvent();
    }
    
    /**
     * The watcher keeps the delete icon in step with the text, including when setText or the icon
     * clears it.
     */
    private void initEvent(){
    	
    	delIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				editText.setText("");
			}
		});
    	
    	editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// tempName is never null here, so the test turns only on length.
				String tempName = s.toString().toLowerCase();
				
                // Example: deleting the last character gives length 0 and hides the icon; typing
                // "a" shows it.
                if (tempName == null || tempName.length()==0) {
                	delIcon.setVisibility(View.GONE);
                }else{
                	delIcon.setVisibility(View.VISIBLE);
                }
                
			}
		});
    }
    
    private void initView(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        item = (RelativeLayout) inflater.inflate(
                R.layout.customform_plugin_search, this);
        searchLay = (RelativeLayout) item.findViewById(R.id.search_lay);
        editText = (EditText) item.findViewById(R.id.search_box);
        searchIcon = (ImageView) item.findViewById(R.id.search_image);
        delIcon= (ImageView) item.findViewById(R.id.search_delete);
        searchTv = (TextView) item.findViewById(R.id.search_tv);
        
        // The hint is given at construction and applied once.
        editText.setHint(hint);
        
    }
    
    /**
     * Hides the keyboard for the field's window; any Throwable is swallowed, so the call never
     * fails for the caller.
     */
    public void hideInputMethod(){
        try{
	        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	        if(imm.isActive()){
	            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	        }
        } catch (Throwable e) {
        }
    }
    
    public void setText(String text){
    	editText.setText(text);
    }
    
    public String getText(){
    	return editText.getText().toString();
    }
    
    /**
     * The listener fires on the keyboard's editor action, such as the search key.
     */
    public void setClick(TextView.OnEditorActionListener listenr){
    	editText.setOnEditorActionListener(listenr);
    }
    
    public void setSearchClick(OnClickListener listener){
    	searchTv.setOnClickListener(listener);
    }
    
    /**
     * Replaces the default clear-on-tap listener; the text watcher still toggles visibility.
     */
    public void setDelClick(OnClickListener listener){
    	delIcon.setOnClickListener(listener);
    }
    
}
