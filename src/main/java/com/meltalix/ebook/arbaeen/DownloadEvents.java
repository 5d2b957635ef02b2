package com.meltalix.ebook.arbaeen;

/** What a screen hears of downloads, each a moment to show their state again. */
public interface DownloadEvents {
	void onStartDownload(long dlId);

	void onPublishProgress(int fileId, long dlId);

	void onPaused(long dlId);

	void onPostExecute(long dlId);

	void onRemoveDownloadFile(long dlId);

	/**
	 * Called when a download ends failed. It carries the post id, not the download id.
	 */
	void onUpdateStatus(int postId);
}
