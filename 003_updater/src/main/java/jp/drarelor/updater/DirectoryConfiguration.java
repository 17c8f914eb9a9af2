package jp.drarelor.updater;

import java.io.File;

/**
 * パッケージの展開に使うディレクトリの設定です．
 * <p>
 * パスは作業ディレクトリからの相対パスです．
 *
 */
public class DirectoryConfiguration {
	/** 更新ディレクトリ */
	private static final File UPDATE_DIR = new File("update");

	private static DirectoryConfiguration instance;

	/** プラグインディレクトリのパス */
	private String pluginsPath;

	protected DirectoryConfiguration() {
	}

	/**
	 * 共有のインスタンスを返します．
	 * @return ディレクトリ設定
	 */
	public static synchronized DirectoryConfiguration getInstance() {
		if (instance == null) {
			instance = new DirectoryConfiguration();
		}
		return instance;
	}

	/**
	 * プラグインディレクトリのパスを返します．プラグインは更新ディレクトリ内のこのパスの下に展開されます．
	 * @return プラグインディレクトリのパス
	 */
	public synchronized String getPluginsPath() {
		return pluginsPath;
	}

	/**
	 * プラグインディレクトリのパスを設定します．
	 * @param pluginsPath プラグインディレクトリのパス
	 */
	public synchronized void setPluginsPath(String pluginsPath) {
		if (pluginsPath == null) {
			throw new IllegalArgumentException();
		}
		this.pluginsPath = pluginsPath;
	}

	/**
	 * 更新ディレクトリを返します．パッケージはここに展開され，次回起動時に適用されます．
	 * @return 更新ディレクトリ（{@code update}）
	 */
	public File getUpdateDir() {
		return UPDATE_DIR;
	}

	/**
	 * ダウンロードに使うテンポラリーディレクトリを返します．
	 * @return {@code null}（システムのテンポラリーディレクトリを使う）
	 */
	public File getTempDir() {
		return null;
	}

	/**
	 * メインパッケージを更新する時に，次回起動時に削除するパスの一覧を返します．
	 * <p>
	 * メインパッケージのファイルは展開されたもので上書きされるため，削除するパスはありません．
	 * @return 作業ディレクトリからの相対パスの一覧（空）
	 */
	public String[] getMainPackagePaths() {
		return new String[0];
	}
}
