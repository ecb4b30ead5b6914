/*
 * Browses the file system one folder at a time in a plain Dialog. loadFileList fills mFiles and
 * the adapter's labels in step, so a tapped position picks the File at the same index. Tapping a
 * folder or ".." reloads the list in place, and tapping a file notifies each listener in the order
 * added, then dismisses. createFileDialog must run before loadFileList, since it creates the
 * adapter.
 */
package com.jalnovio.base.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog listing one folder: ".." and its subfolders, to walk through, and the files whose names
 * end in one of the given suffixes. Picking a file tells every listener and closes the dialog. A
 * folder that does not exist (yet) lists only "..".
 */
public class SelectFileDialog {

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	Context mContext;
	File mPath;
	String[] mFileEndsWith = null;
	ArrayList<FileSelectedListener> mListeners = new ArrayList<FileSelectedListener>();
	// The files shown, in the adapter's order.
	ArrayList<File> mFiles = new ArrayList<File>();
	ArrayAdapter<String> mAdapter;

	public SelectFileDialog(Context context, File path) {
		mContext = context;
		mPath = path;
	}

	/**
	 * Suffixes are matched ignoring case, so ".mp3" also lists "SONG.MP3".
	 */
	public void setFileEndsWith(String... suffixes) {
		mFileEndsWith = suffixes;
	}

	public void addFileListener(FileSelectedListener listener) {
		mListeners.add(listener);
	}

	public void showDialog() {
		createFileDialog().show();
	}

	public Dialog createFileDialog() {
		final Dialog dialog = new Dialog(mContext);
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
		ListView list = new ListView(mContext);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mFiles.get(position);
				if (file.isFile()) {
					for (FileSelectedListener listener : mListeners)
						listener.fileSelected(file);
					dialog.dismiss();
				} else {
					loadFileList(file);
				}
			}
		});
		dialog.setContentView(list);
		loadFileList(mPath);
		return dialog;
	}

	private void loadFileList(File path) {
		// Keeping mPath means a second createFileDialog opens in the folder last browsed.
		mPath = path;
		mFiles.clear();
		mAdapter.clear();
		// The root has no parent, so it gets no ".." entry.
		if (path.getParentFile() != null) {
			mFiles.add(path.getParentFile());
			mAdapter.add("..");
		}
		// listFiles gives null for a folder that cannot be read or does not exist, which leaves
		// only "..".
		File[] files = path.listFiles();
		if (files != null) {
			// Sorting by path interleaves folders and files in one name order.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					mFiles.add(file);
					mAdapter.add(file.getName() + "/");
				} else if (matches(file.getName())) {
					mFiles.add(file);
					mAdapter.add(file.getName());
				}
			}
		}
	}

	private boolean matches(String name) {
		if (mFileEndsWith == null)
			return true;
		for (String suffix : mFileEndsWith) {
			if (name.toLowerCase().endsWith(suffix.toLowerCase()))
				return true;
		}
		return false;
	}
}
