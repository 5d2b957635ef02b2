package com.meltalix.ebook.arbaeen;

/** One file of a post with its download: status is a DownloadManager status, 0 before any download. */
public class DownloadFileItem {
	public String fileTitle;
	public int totalSize;
	public int downloaded;
	public int fileId;
	public int status;
	/**
	 * The id of the tbl_downloads row. 0 means no row yet, and DownloadTask.start then inserts
	 * one.
	 */
	public int dlId;
	public int postId;
	public String url;
	/**
	 * The file's full path, not a folder.
	 */
	public String fileDir;
	public int type;

	public DownloadFileItem(String fileTitle, int totalSize, int downloaded, int fileId, int status, int dlId, int postId, String url, String fileDir, int type) {
		this.fileTitle = fileTitle;
		this.totalSize = totalSize;
		this.downloaded = downloaded;
		this.fileId = fileId;
		this.status = status;
		this.dlId = dlId;
		this.postId = postId;
		this.url = url;
		this.fileDir = fileDir;
		this.type = type;
	}
}
