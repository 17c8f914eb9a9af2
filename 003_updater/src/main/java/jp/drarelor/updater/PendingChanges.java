/*
 * Applies changes staged in the update directory at start-up, in three stages. First it deletes
 * every path named in each *.uninstall-list file and then the list itself; next it moves each
 * remaining entry to the same relative path under the working directory; last it deletes whatever
 * is still left. Deleting comes before moving so that listed paths never remove files that were
 * just moved in. Failures with single files are printed to System.err and processing goes on.
 */
package jp.drarelor.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 前回の実行で更新ディレクトリに用意された変更を，起動時に反映します．
 * <p>
 * 各 &quot;*.uninstall-list&quot; に書かれたパス（作業ディレクトリからの相対パス）を削除し，
 * 更新ディレクトリに展開されたファイルを作業ディレクトリの同じ相対位置へ移動してから，
 * 更新ディレクトリを空にします．
 *
 */
public class PendingChanges {

	/** 削除リストの拡張子 */
	private static final String UNINSTALL_LIST_SUFFIX = ".uninstall-list";

	/**
	 * インスタンスは生成しません．
	 */
	private PendingChanges() {
	}

	/**
	 * 更新ディレクトリの変更を作業ディレクトリに反映します．
	 * 個々のファイルの失敗は報告して続行します．
	 * @param updateDir 更新ディレクトリ
	 * @throws IllegalArgumentException updateDirがnull
	 */
	public static void apply(File updateDir) {

		if (updateDir == null) {
			throw new IllegalArgumentException();
		}

		// null when the update directory is missing or is not a directory, in which case there is
		// nothing to apply.
		File[] files = updateDir.listFiles();
		if (files == null) {
			// 更新ディレクトリが無い
			return;
		}

		// 第一段階：削除リストのパスを削除する
		for (int i = 0; i < files.length; i++) {
			// The list is deleted even if reading it failed, so a broken list is not processed
			// again at the next start.
			if (files[i].isFile() && files[i].getName().endsWith(UNINSTALL_LIST_SUFFIX)) {
				try {
					uninstall(files[i]);
				} catch (IOException e) {
					System.err.println("削除リストの処理に失敗しました: " + files[i].getPath() + ": " + e.getMessage());
				}
				delete(files[i]);
			}
		}

		// 第二段階：展開されたファイルを作業ディレクトリへ移動する
		files = updateDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// The target is the same name relative to the working directory, e.g.
			// update/apps/new.app moves to apps/new.app.
			move(files[i], new File(files[i].getName()));
		}

		// 第三段階：更新ディレクトリを空にする
		files = updateDir.listFiles();
		// Removes the emptied directories and any file whose move failed.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
	}

	/**
	 * 削除リストに書かれたパスを削除します．
	 * @param listFile 削除リスト
	 * @throws IOException 削除リストの読み込み失敗
	 */
	private static void uninstall(File listFile) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(listFile), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is a path relative to the working directory, deleted together with its
				// contents.
				delete(new File(line));
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * ファイルを移動します．ディレクトリは中身を移動し，既存のファイルは置き換えます．
	 * @param source 移動元
	 * @param target 移動先
	 */
	private static void move(File source, File target) {
		if (source.isDirectory()) {
			// Creates or reuses the target directory and moves file by file, so files already in
			// the target that are not in the update are kept.
			target.mkdirs();
			File[] children = source.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				move(children[i], new File(target, children[i].getName()));
			}
			return;
		}
		try {
			// REPLACE_EXISTING overwrites a file already at the target.
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println("ファイルの移動に失敗しました: " + source.getPath() + ": " + e.getMessage());
		}
	}

	/**
	 * ファイルまたはディレクトリを中身ごと削除します．
	 * @param file 削除するファイル
	 */
	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				delete(children[i]);
			}
		}
		// delete also returns false for a path that does not exist, so only paths that are still
		// there are reported.
		if (!file.delete() && file.exists()) {
			System.err.println("削除に失敗しました: " + file.getPath());
		}
	}
}
