package com.meltalix.ebook.arbaeen;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one file of a post into the app's storage, keeping its tbl_downloads row up to date
 * (status values of DownloadManager) and telling the screen through DownloadEvents. A paused or
 * failed download goes on from the bytes it has.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Integer> {
	/** The downloads running in this process, by dlId. */
	static final Map<Integer, DownloadTask> running = new HashMap<Integer, DownloadTask>();

	final Context context;
	final DownloadFileItem item;
	final SQLiteDatabase db;

	DownloadTask(Context context, DownloadFileItem item, SQLiteDatabase db) {
		this.context = context;
		this.item = item;
		this.db = db;
	}

	/** Starts or resumes the download of the item, adding its tbl_downloads row the first time. */
	public static void start(Context context, DownloadFileItem item) {
		// Each task owns this connection, and onCancelled or onPostExecute closes it. The context
		// must be a DownloadEvents, or the cast at the end throws after the task has started.
		SQLiteDatabase db = new DbHelper(context).open();
		ContentValues values = new ContentValues();
		values.put("status", DownloadManager.STATUS_RUNNING);
		// This is the first download of this file, so its path is fixed here from the post id and
		// the last segment of the address. For example, post 7 and ".../a/b.mp3" give "7-b.mp3" in
		// the app's external files folder.
		if (item.dlId == 0) {
			File file = new File(context.getExternalFilesDir(null), item.postId + "-" + Uri.parse(item.url).getLastPathSegment());
			item.fileDir = file.getPath();
			item.downloaded = 0;
			values.put("postId", item.postId);
			values.put("fileTitle", item.fileTitle);
			values.put("type", item.type);
			values.put("url", item.url);
			values.put("totalSize", item.totalSize);
			values.put("downloaded", 0);
			values.put("fileDir", item.fileDir);
			item.dlId = (int) db.insert("tbl_downloads", null, values);
		} else {
			// A resumed download keeps its row, path and byte count. Only the status changes.
			db.update("tbl_downloads", values, "id=?", new String[] { "" + item.dlId });
		}
		item.status = DownloadManager.STATUS_RUNNING;
		DownloadTask task = new DownloadTask(context, item, db);
		// The task is registered before it runs, so that pause can reach it and
		// updatePausedDownloads leaves its row alone.
		running.put(item.dlId, task);
		// The pool lets downloads run side by side. The default executor would run them one after
		// another.
		task.executeOnExecutor(THREAD_POOL_EXECUTOR);
		((DownloadEvents) context).onStartDownload(item.dlId);
	}

	/** Pauses the running download dlId; it stops after the bytes it is reading. */
	public static void pause(int dlId) {
		DownloadTask task = running.get(dlId);
		// cancel(false) does not interrupt the thread. The loop notices after its current read. An
		// id with no task in this process is ignored.
		if (task != null)
			task.cancel(false);
	}

	/** Stops the download, deletes its file and its row. */
	public static void remove(Context context, SQLiteDatabase db, DownloadFileItem item) {
		// After the delete, any later update from a running task matches no row.
		pause(item.dlId);
		new File(item.fileDir).delete();
		db.delete("tbl_downloads", "id=?", new String[] { "" + item.dlId });
		((DownloadEvents) context).onRemoveDownloadFile(item.dlId);
	}

	/** Marks as paused the downloads whose rows say running but that no task of this process runs. */
	public static void updatePausedDownloads(SQLiteDatabase db) {
		// A row can still say pending or running after the process that ran it has gone. Without
		// this step it would show as running with no task behind it.
		Cursor c = db.rawQuery("select id from tbl_downloads where status in (?,?)",
				new String[] { "" + DownloadManager.STATUS_PENDING, "" + DownloadManager.STATUS_RUNNING });
		ContentValues values = new ContentValues();
		values.put("status", DownloadManager.STATUS_PAUSED);
		while (c.moveToNext()) {
			if (!running.containsKey(c.getInt(0)))
				db.update("tbl_downloads", values, "id=?", new String[] { c.getString(0) });
		}
		c.close();
	}

	/** The status of download dlId, 0 when there is none. */
	public static int getDlStatus(int dlId, SQLiteDatabase db) {
		Cursor c = db.rawQuery("select status from tbl_downloads where id=?", new String[] { "" + dlId });
		int status = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return status;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		File file = new File(item.fileDir);
		// The resume point is the file's length, not the row's count, so bytes written but not yet
		// recorded are not fetched again.
		long done = file.exists() ? file.length() : 0;
		int status;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
			if (done > 0)
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			// An HTTP error ends as failed below, and the bytes already on disk stay for the next
			// try.
			if (connection.getResponseCode() >= 400)
				throw new IOException("HTTP " + connection.getResponseCode());
			// A server that sends the whole file again is written from the start.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				done = 0;
			// The content length covers this response only, so the kept bytes are added. For
			// example, 1000 kept and 4000 sent give 5000. An unknown length is -1.
			update("totalSize", done + connection.getContentLength());
			InputStream in = connection.getInputStream();
			// The file is appended to only when resuming. Otherwise it is truncated.
			OutputStream out = new FileOutputStream(file, done > 0);
			byte[] buffer = new byte[8192];
			int n;
			// isCancelled is checked before each read, so a pause stops after at most one more 8
			// KB buffer.
			while (!isCancelled() && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				// Writing the count for every buffer keeps the row within one buffer of the file.
				update("downloaded", done);
				publishProgress((int) done);
			}
			out.close();
			in.close();
			// A cancel that arrives during the loop ends as paused, and the bytes stay for a
			// resume.
			status = isCancelled() ? DownloadManager.STATUS_PAUSED : DownloadManager.STATUS_SUCCESSFUL;
		} catch (IOException e) {
			// A network or file error ends as failed. The bytes written so far stay for the next
			// start.
			status = DownloadManager.STATUS_FAILED;
		}
		// The final status is written here on the background thread, before onPostExecute or
		// onCancelled runs.
		update("status", status);
		return status;
	}

	/** Sets one column of this download's row. */
	private void update(String column, long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db.update("tbl_downloads", values, "id=?", new String[] { "" + item.dlId });
	}

	@Override
	protected void onProgressUpdate(Integer... done) {
		// This runs on the main thread and keeps the item the list shows in step with the row.
		item.downloaded = done[0];
		((DownloadEvents) context).onPublishProgress(item.fileId, item.dlId);
	}

	/**
	 * AsyncTask calls this on the main thread instead of onPostExecute once cancel has been
	 * called, even if doInBackground finished.
	 */
	@Override
	protected void onCancelled(Integer status) {
		running.remove(item.dlId);
		// Paused before it began: doInBackground never ran to record it.
		if (status == null)
			update("status", DownloadManager.STATUS_PAUSED);
		// The connection opened in start is closed here or in onPostExecute, never in both.
		db.close();
		((DownloadEvents) context).onPaused(item.dlId);
	}

	/**
	 * Only a finished or failed download reaches this method. A paused one goes to onCancelled.
	 */
	@Override
	protected void onPostExecute(Integer status) {
		running.remove(item.dlId);
		item.status = status;
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			// notifyDone reads the post's title, so it must run before the close.
			notifyDone();
			db.close();
			((DownloadEvents) context).onPostExecute(item.dlId);
		} else {
			db.close();
			((DownloadEvents) context).onUpdateStatus(item.postId);
		}
	}

	/** Posts the notification dlId, which opens the post of the file. */
	private void notifyDone() {
		Cursor c = db.rawQuery("select title from tbl_posts where id=?", new String[] { "" + item.postId });
		Intent intent = new Intent(context, showContent.class);
		intent.putExtra("dlId", item.dlId);
		intent.putExtra("ofId", item.postId);
		intent.putExtra("title", c.moveToFirst() ? c.getString(0) : item.fileTitle);
		c.close();
		// Using dlId as the request code gives each download its own PendingIntent.
		// FLAG_UPDATE_CURRENT puts fresh extras on an earlier one with the same code.
		PendingIntent pending = PendingIntent.getActivity(context, item.dlId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist from API 26 on. Creating an existing one again does not
		// reset the user's settings for it.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("downloads", context.getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, "downloads");
		} else {
			builder = new Notification.Builder(context);
		}
		// The notification id is dlId, so finishing the same download again replaces the earlier
		// notice.
		manager.notify(item.dlId, builder.setSmallIcon(R.drawable.tab_download).setContentTitle(item.fileTitle)
				.setContentText(context.getString(R.string.dl_done)).setContentIntent(pending).setAutoCancel(true).build());
	}
}
