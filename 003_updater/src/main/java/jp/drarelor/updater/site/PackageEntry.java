package jp.drarelor.updater.site;

import jp.drarelor.updater.version.Version;

/**
 * 更新サイトで定義されたパッケージデータのエントリを表すインターフェース
 *
 */
public interface PackageEntry {
	/**
	 * パッケージの識別子を返します．
	 * @return パッケージの識別子
	 */
	public String getId();
	/**
	 * パッケージのバージョンを返します．
	 * @return パッケージのバージョン 
	 */
	public Version getVersion();
	/**
	 * パッケージの説明文字列を返します．
	 * @return パッケージの説明文
	 */
	public String getDescription();
	/**
	 * パッケージアーカイブファイルのURL文字列を返します．
	 * @return パッケージアーカイブファイルのURL文字列
	 */
	public String getArchiveURL();
	/**
	 * 更新サイトのURLを返します．
	 * @return 更新サイトのURL文字列
	 */
	public String getSiteURL();
	/**
	 * アーカイブファイルのファイル名を返します．
	 * @return アーカイブファイルのファイル名 
	 */
	public String getFilename();
}
