package jp.drarelor.updater.site;

/**
 * 更新サイトで定義されたパッケージデータのエントリを表すインターフェース
 *
 */
public interface PackageDefEntry {
	/**
	 * パッケージの識別子を返します．
	 * @return パッケージの識別子
	 */
	public String getId();
	/**
	 * パッケージのラベル文字列を返します．
	 * @return パッケージのラベル
	 */
	public String getLabel();
	/**
	 * パッケージの説明文字列を返します．
	 * @return パッケージの説明文
	 */
	public String getDescription();
	/**
	 * 更新サイトのURLを返します．
	 * @return 更新サイトのURL
	 */
	public String getSiteURL();
	
	/**
	 * メインパッケージかどうか．
	 * @return メインパッケージの場合は{@code true}
	 */
	public boolean isMainPackage();
}
