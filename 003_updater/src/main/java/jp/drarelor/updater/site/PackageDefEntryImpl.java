/*
 * Mutable holder for one package definition read from an update site, with plain getters and
 * setters; the strings stay null and mainPackage stays false until set. The main-package flag is
 * set through setMainPacakge.
 */
package jp.drarelor.updater.site;

/**
 * 更新サイトから読み込んだパッケージ定義のエントリです．
 *
 */
public class PackageDefEntryImpl implements PackageDefEntry {
	private String id;
	private String label;
	private String description;
	private String siteURL;
	private boolean mainPackage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSiteURL() {
		return siteURL;
	}

	public void setSiteURL(String siteURL) {
		this.siteURL = siteURL;
	}

	public boolean isMainPackage() {
		return mainPackage;
	}

	/**
	 * メインパッケージかどうかを設定します．
	 * @param mainPackage メインパッケージの場合は{@code true}
	 */
	public void setMainPacakge(boolean mainPackage) {
		this.mainPackage = mainPackage;
	}
}
