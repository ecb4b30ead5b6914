/*
 * Asks the media scanner to index a list of files, then opens a view of the result. The
 * constructor connects at once, onMediaScannerConnected queues each path, and onScanCompleted
 * counts the callbacks until every file has reported back.
 */
package com.britevio.musicpa;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection mMs;
	private List<File> mFiles;
	private Context mContext;
	int mScanCount = 0;

	public SingleMediaScanner(Context context, List<File> files) {
		mFiles = files;
		mContext = context;
	    mMs = new MediaScannerConnection(context, this);
	    mMs.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		for(int i = 0; i < mFiles.size(); i++){
	        mMs.scanFile(mFiles.get(i).getAbsolutePath(), null);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		
		mScanCount ++;
		// Only the callback that brings the count to the list size acts, so the ACTION_VIEW intent
		// uses whichever file's URI completed last before disconnecting.
		if(mScanCount == mFiles.size()){
			{
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(uri);
	            mContext.startActivity(intent);
	            mMs.disconnect();
	        }		
		}
	}

}
