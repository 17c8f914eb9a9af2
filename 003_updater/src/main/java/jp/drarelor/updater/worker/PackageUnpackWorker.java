/*
 * Extracts a ZIP file under destDir, or under destDir/pathPrefix, on a background thread and
 * returns that base directory. It goes through the entry list twice. The first pass adds up the
 * declared uncompressed sizes to give the total for UnpackProgress. The second pass copies the
 * data and publishes progress after each file entry.
 */
package jp.drarelor.updater.worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

/**
 * パッケージのZIPファイルをディレクトリへ展開するワーカーです．
 * <p>
 * 各エントリは展開先ディレクトリ内のパスプレフィックスの下に展開されます．プレフィックスが{@code null}の場合は展開先ディレクトリ直下です．
 * 進捗を{@link UnpackProgress}として発行します．中止された場合は途中で終了します．
 *
 */
public class PackageUnpackWorker extends SwingWorker<File, UnpackProgress> {
	private File zipFile;
	private File destDir;
	private String pathPrefix;

	/**
	 * @param zipFile 展開するZIPファイル
	 * @param destDir 展開先ディレクトリ
	 * @param pathPrefix 展開先ディレクトリからの相対パス．{@code null}の場合は展開先ディレクトリ直下
	 */
	public PackageUnpackWorker(File zipFile, File destDir, String pathPrefix) {
		if (zipFile == null || destDir == null) {
			throw new IllegalArgumentException();
		}
		this.zipFile = zipFile;
		this.destDir = destDir;
		this.pathPrefix = pathPrefix;
	}

	/**
	 * 展開を行い，展開したディレクトリを返します．
	 * @throws IOException 読み書きに失敗
	 */
	@Override
	protected File doInBackground() throws IOException {
		File baseDir = pathPrefix == null ? destDir : new File(destDir, pathPrefix);
		ZipFile zip = new ZipFile(zipFile);
		try {
			// The total is the sum of getSize over all entries and is used as the denominator of
			// every progress event.
			long total = 0;
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				total += e.nextElement().getSize();
			}
			long progress = 0;
			publish(new UnpackProgress(0, total));
			byte[] buffer = new byte[8192];
			// Cancellation is checked only between entries, so a file that has started is always
			// written to the end.
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements() && !isCancelled();) {
				ZipEntry entry = e.nextElement();
				File file = new File(baseDir, entry.getName());
				// Directory entries only create the directory and publish no progress event.
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// The parent is created here because a file entry can come without a directory
				// entry before it.
				file.getParentFile().mkdirs();
				InputStream is = zip.getInputStream(entry);
				try {
					OutputStream os = new FileOutputStream(file);
					try {
						int count;
						// Progress counts across all files, so after the last file it reaches the
						// total when every entry declared its size.
						while ((count = is.read(buffer)) >= 0) {
							os.write(buffer, 0, count);
							progress += count;
						}
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				publish(new UnpackProgress(progress, total));
			}
		} finally {
			zip.close();
		}
		return baseDir;
	}
}
