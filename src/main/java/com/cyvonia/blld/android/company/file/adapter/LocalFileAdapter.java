/*
 * Shows one folder at a time, starting at external storage, listing its non-hidden entries with
 * folders first and then by name ignoring case. Opening a folder pushes the current one onto
 * pathStack and getLastFolder pops it back, so the stack always holds the ancestors of the folder
 * on screen. Each folder change refreshes the list, scrolls to the top and reports the stack to
 * the callback. Check marks come from FileMap.tempMap keyed by path, and the callback does the
 * toggling.
 */
package com.cyvonia.blld.android.company.file.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.bean.FileMap;
import com.cyvonia.blld.android.company.file.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Browses the phone's storage: a tap on a folder opens it, a tap on a file asks the callback to
 * toggle it. Folders left behind are kept on a stack for going back.
 */
public class LocalFileAdapter extends BaseAdapter {
	private Context mContext;
	private ListView listView;
	private LocalCallBack localCallBack;
	/**
	 * The folder on screen; it is pushed onto pathStack when a subfolder opens.
	 */
	private File current;
	private ArrayList<File> files = new ArrayList<File>();
	/**
	 * The last entry is the parent folder. The same list object is handed to the callback, so it
	 * sees later pushes and pops.
	 */
	private ArrayList<File> pathStack = new ArrayList<File>();

	public LocalFileAdapter(Context context, ListView listView) {
		this.mContext = context;
		this.listView = listView;
		// The callback is still null here, so the first report waits for setLocalCallBack.
		showFolder(Environment.getExternalStorageDirectory());
	}

	public void setLocalCallBack(LocalCallBack localCallBack) {
		this.localCallBack = localCallBack;
		// Reports at once so the caller can show the starting path; the argument must not be null.
		localCallBack.onListefilePath(pathStack);
	}

	/** Goes up one folder; true when already at the top, so the caller may close. */
	public boolean getLastFolder() {
		if (pathStack.isEmpty()) {
			return true;
		}
		// With stack [/sdcard, /sdcard/Download] while in /sdcard/Download/a, going back shows
		// /sdcard/Download and leaves [/sdcard].
		showFolder(pathStack.remove(pathStack.size() - 1));
		return false;
	}

	private void showFolder(File folder) {
		current = folder;
		files.clear();
		// listFiles returns null for an unreadable folder, which is then shown as empty.
		File[] list = folder.listFiles();
		if (list != null) {
			for (File f : list) {
				if (!f.isHidden()) {
					files.add(f);
				}
			}
		}
		// Folders first, then by name.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					// A folder always sorts before a file, so folder "z" comes before file
					// "a.txt".
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		notifyDataSetChanged();
		listView.setSelection(0);
		if (localCallBack != null) {
			localCallBack.onListefilePath(pathStack);
		}
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so they change whenever the folder changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused, so every view below is set on each call to avoid stale contents.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_doc, parent, false);
		}
		final File file = files.get(position);
		ImageView icon = convertView.findViewById(R.id.meet_item_icon);
		final ImageView check = convertView.findViewById(R.id.select_icon);
		TextView name = convertView.findViewById(R.id.meet_item_name);
		TextView size = convertView.findViewById(R.id.meet_item_size);
		View selectLay = convertView.findViewById(R.id.select_layout);
		name.setText(file.getName());
		if (file.isDirectory()) {
			icon.setBackgroundResource(R.drawable.file_ic_folder);
			String[] children = file.list();
			// file.list() also counts hidden entries, so a folder with 3 visible and 1 hidden
			// entry shows 4.
			size.setText((children == null ? 0 : children.length) + "项");
			// Folders cannot be selected, so their check area is hidden.
			selectLay.setVisibility(View.GONE);
		} else {
			icon.setBackgroundResource(FileUtils.getFileSuffixResId(file.getName()));
			size.setText(FileUtils.FormetFileSize(file.length()));
			selectLay.setVisibility(View.VISIBLE);
			check.setVisibility(View.VISIBLE);
			// Checked only when tempMap maps this exact path to a non-null entry.
			check.setBackgroundResource(FileMap.tempMap.get(file.getPath()) == null ? R.drawable.list_checkbox_n_small : R.drawable.item_selected);
		}
		convertView.findViewById(R.id.meet_item_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (file.isDirectory()) {
					// Pushed before showFolder replaces current.
					pathStack.add(current);
					showFolder(file);
				} else if (localCallBack != null) {
					// The adapter leaves tempMap alone; the callback gets this row's check view so
					// it can update the icon itself.
					localCallBack.onListenseleFile(check, file);
				}
			}
		});
		return convertView;
	}

	public interface LocalCallBack {
		void onListenseleFile(ImageView checkbox, File file);

		void onListefilePath(ArrayList<File> pathStack);
	}
}
