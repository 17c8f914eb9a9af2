/*
 * Holds the bytes downloaded so far and the total size, where -1 means the total is unknown; the
 * download worker publishes one after each read.
 */
package jp.drarelor.updater.worker;

/**
 * ダウンロードの進捗です．
 *
 */
public class DownloadProgress {
	private int downloadProgress;
	private int downloadSize;

	/**
	 * @param downloadProgress ダウンロードしたバイト数
	 * @param downloadSize 全体のバイト数．不明な場合は-1
	 */
	public DownloadProgress(int downloadProgress, int downloadSize) {
		this.downloadProgress = downloadProgress;
		this.downloadSize = downloadSize;
	}

	/**
	 * ダウンロードしたバイト数を返します．
	 */
	public int getDownloadProgress() {
		return downloadProgress;
	}

	/**
	 * 全体のバイト数を返します．不明な場合は-1です．
	 */
	public int getDownloadSize() {
		return downloadSize;
	}
}
