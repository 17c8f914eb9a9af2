/*
 * Holds the bytes extracted so far and the summed uncompressed size of all ZIP entries; the unpack
 * worker publishes one after each extracted file.
 */
package jp.drarelor.updater.worker;

/**
 * 展開の進捗です．
 *
 */
public class UnpackProgress {
	private long progressBytes;
	private long totalSize;

	/**
	 * @param progressBytes 展開したバイト数
	 * @param totalSize 展開する全体のバイト数
	 */
	public UnpackProgress(long progressBytes, long totalSize) {
		this.progressBytes = progressBytes;
		this.totalSize = totalSize;
	}

	/**
	 * 展開したバイト数を返します．
	 */
	public long getProgressBytes() {
		return progressBytes;
	}

	/**
	 * 展開する全体のバイト数を返します．
	 */
	public long getTotalSize() {
		return totalSize;
	}
}
