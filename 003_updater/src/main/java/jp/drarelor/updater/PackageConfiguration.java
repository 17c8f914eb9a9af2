/*
 * Keeps a process-wide registry from package id to the properties of each installed package,
 * filled by reading package.properties from the subdirectories of an application directory.
 * findPackagePropertiesFromFiles is static and only reads files; callers pass its result to
 * addPackageProperties on the shared instance to register the packages. Registration and lookups
 * synchronize on that instance. Registering an id again replaces its properties but keeps the
 * entry at its first position in the insertion-ordered map.
 */
package jp.drarelor.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * インストールされているパッケージのプロパティを保持します．
 * <p>
 * パッケージはプロパティ{@link PackageProperties#PACKAGE_ID_KEY package.id}の値で識別されます．
 *
 */
public class PackageConfiguration {
	/** パッケージのプロパティファイル名 */
	private static final String PACKAGE_PROPERTIES_FILE = "package.properties";

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static PackageConfiguration instance;

	/** パッケージIDからプロパティへの対応（登録順） */
	private Map<String, Properties> packageTable = new LinkedHashMap<String, Properties>();

	protected PackageConfiguration() {
	}

	/**
	 * 共有のインスタンスを返します．
	 * @return パッケージ設定
	 */
	public static synchronized PackageConfiguration getInstance() {
		if (instance == null) {
			instance = new PackageConfiguration();
		}
		return instance;
	}

	/**
	 * アプリケーションディレクトリ直下の各ディレクトリから{@code package.properties}をUTF-8で読み込みます．
	 * 各プロパティには，そのディレクトリのURL（末尾は/）をプロパティ{@code baseUrl}として加えます．
	 * @param appDir アプリケーションディレクトリ．存在しない場合は空のリストを返します
	 * @return ディレクトリ名順のパッケージのプロパティ
	 * @throws IOException 読み込みに失敗
	 */
	public static List<Properties> findPackagePropertiesFromFiles(File appDir) throws IOException {
		if (appDir == null) {
			throw new IllegalArgumentException();
		}
		List<Properties> list = new ArrayList<Properties>();
		// listFiles gives null when the directory is missing or is not a directory, which leads to
		// the empty list.
		File[] dirs = appDir.listFiles();
		if (dirs == null) {
			return list;
		}
		// Sorted by path name, which gives directory-name order for the returned list.
		Arrays.sort(dirs);
		for (File dir : dirs) {
			File file = new File(dir, PACKAGE_PROPERTIES_FILE);
			// Files, and directories without package.properties, such as a settings directory, are
			// skipped.
			if (!dir.isDirectory() || !file.isFile()) {
				continue;
			}
			Properties properties = new Properties();
			InputStream is = new FileInputStream(file);
			try {
				properties.load(new InputStreamReader(is, "UTF-8"));
			} finally {
				is.close();
			}
			// File.toURI ends the URL with a slash for an existing directory, so relative paths
			// resolve inside it.
			properties.setProperty("baseUrl", dir.getAbsoluteFile().toURI().toURL().toString());
			list.add(properties);
		}
		return list;
	}

	/**
	 * パッケージのプロパティを登録します．同じIDのパッケージは置き換えられます．
	 * @param propertiesCollection パッケージのプロパティ
	 */
	public synchronized void addPackageProperties(Collection<Properties> propertiesCollection) {
		if (propertiesCollection == null) {
			throw new IllegalArgumentException();
		}
		for (Properties properties : propertiesCollection) {
			// Properties without package.id end up under the null key, which a LinkedHashMap
			// allows.
			packageTable.put(properties.getProperty(PackageProperties.PACKAGE_ID_KEY), properties);
		}
	}

	/**
	 * 登録されている全パッケージのプロパティを登録順に返します．
	 * @return パッケージのプロパティ
	 */
	public synchronized Collection<Properties> getPackagePropertiesCollection() {
		// This is the map's live values view, not a copy, so later registrations show through it.
		return packageTable.values();
	}

	/**
	 * パッケージが登録されているかを返します．
	 * @param id パッケージID
	 * @return 登録されている場合は{@code true}
	 */
	public synchronized boolean existsPackage(String id) {
		return packageTable.containsKey(id);
	}

	/**
	 * パッケージのプロパティを返します．
	 * @param id パッケージID
	 * @return プロパティ．登録されていない場合は{@code null}
	 */
	public synchronized Properties getPackageProperties(String id) {
		return packageTable.get(id);
	}
}
