package com.meltalix.ebook.arbaeen;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * The files of a post with their download state. Tapping a row downloads the file, pauses a
 * running download, resumes a paused or failed one, or opens a finished one; a finished or paused
 * download can be removed.
 */
public class FlieListAdapter extends ArrayAdapter<DownloadFileItem> {
	/**
	 * Used for remove. start opens a connection of its own.
	 */
	final SQLiteDatabase db;

	public FlieListAdapter(Context context, SQLiteDatabase db) {
		super(context, R.layout.file_row);
		this.db = db;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so every view and both listeners are set again on each call.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.file_row, parent, false);
		final DownloadFileItem item = getItem(position);
		((TextView) row.findViewById(R.id.fileTitle)).setText(item.fileTitle);
		// 100L keeps the product in long. For example, 30,000,000 of 40,000,000 bytes overflows an
		// int once multiplied by 100, yet here gives 75. A size of 0 gives 0 percent.
		int percent = item.totalSize > 0 ? (int) (100L * item.downloaded / item.totalSize) : 0;
		int state;
		switch (item.status) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			state = R.string.dl_running;
			break;
		case DownloadManager.STATUS_PAUSED:
			state = R.string.dl_paused;
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			state = R.string.dl_done;
			break;
		case DownloadManager.STATUS_FAILED:
			state = R.string.dl_failed;
			break;
		default:
			// This covers status 0, never downloaded, and any other value.
			state = R.string.dl_none;
		}
		((TextView) row.findViewById(R.id.fileState)).setText(getContext().getString(state, percent, item.totalSize / 1024));
		// The state text takes the percent and the size in whole KiB. For example, 5,000,000 bytes
		// give 4882.
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.fileProgress);
		progress.setProgress(percent);
		// The bar is hidden when never downloaded or finished. It shows for pending, running,
		// paused and failed.
		progress.setVisibility(item.status == 0 || item.status == DownloadManager.STATUS_SUCCESSFUL ? View.GONE : View.VISIBLE);
		View remove = row.findViewById(R.id.fileRemove);
		// A running or failed download offers no remove.
		remove.setVisibility(item.status == DownloadManager.STATUS_SUCCESSFUL || item.status == DownloadManager.STATUS_PAUSED ? View.VISIBLE : View.GONE);
		remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DownloadTask.remove(getContext(), db, item);
			}
		});
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (item.status) {
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					DownloadTask.pause(item.dlId);
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					open(item);
					break;
				// This covers none, paused and failed. Once dlId is set, start resumes from the
				// bytes on disk.
				default:
					DownloadTask.start(getContext(), item);
				}
			}
		});
		return row;
	}

	/** Opens the downloaded file with the app the system offers for its type. */
	void open(DownloadFileItem item) {
		File file = new File(item.fileDir);
		// A name with characters outside the set MimeTypeMap accepts, such as spaces, yields no
		// extension and so a null type.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		// The file's own address is handed on, as the file is in the app's external files folder.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		getContext().startActivity(Intent.createChooser(intent, item.fileTitle));
	}
}
