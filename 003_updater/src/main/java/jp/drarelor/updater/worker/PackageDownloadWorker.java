/*
 * Copies the package's archive URL into the given file on a background thread and returns that
 * file. It publishes a DownloadProgress before the first read and after each read. Nested finally
 * blocks close both streams even when a read or a write throws.
 */
package jp.drarelor.updater.worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

import jp.drarelor.updater.site.PackageEntry;

/**
 * パッケージのアーカイブをファイルへダウンロードするワーカーです．
 * <p>
 * 進捗を{@link DownloadProgress}として発行し，結果としてダウンロード先のファイルを返します．
 * 中止された場合は途中で終了します．
 *
 */
public class PackageDownloadWorker extends SwingWorker<File, DownloadProgress> {
	private PackageEntry packageEntry;
	private File file;

	/**
	 * @param packageEntry ダウンロードするパッケージ
	 * @param file ダウンロード先のファイル
	 */
	public PackageDownloadWorker(PackageEntry packageEntry, File file) {
		if (packageEntry == null || file == null) {
			throw new IllegalArgumentException();
		}
		this.packageEntry = packageEntry;
		this.file = file;
	}

	/**
	 * ダウンロードするパッケージを返します．
	 */
	public PackageEntry getPackageEntry() {
		return packageEntry;
	}

	@Override
	protected File doInBackground() throws IOException {
		URLConnection connection = new URL(packageEntry.getArchiveURL()).openConnection();
		InputStream is = connection.getInputStream();
		try {
			// URLConnection returns -1 when the response gives no length, which matches
			// DownloadProgress's meaning of an unknown total.
			int size = connection.getContentLength();
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int progress = 0;
				int count;
				// An initial zero event lets a listener show the total before any bytes arrive.
				publish(new DownloadProgress(0, size));
				// Cancellation is checked before each read, so the loop stops at the next
				// 8192-byte chunk at the latest.
				while (!isCancelled() && (count = is.read(buffer)) >= 0) {
					os.write(buffer, 0, count);
					progress += count;
					publish(new DownloadProgress(progress, size));
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		return file;
	}
}
