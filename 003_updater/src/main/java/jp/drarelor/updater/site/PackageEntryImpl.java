/*
 * Mutable holder for one package version read from an update site. The archive URL is stored as
 * given and resolved against the site URL each time it is read, and getFilename takes the last
 * path segment of that resolved URL.
 */
package jp.drarelor.updater.site;

import java.net.MalformedURLException;
import java.net.URL;

import jp.drarelor.updater.version.Version;

/**
 * 更新サイトから読み込んだパッケージデータのエントリです．
 *
 */
public class PackageEntryImpl implements PackageEntry {
	private String id;
	private Version version;
	private String description;
	private String archiveURL;
	private String siteURL;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * アーカイブのURLを更新サイトのURLを基準に解決して返します．解決できない場合は指定された文字列のまま返します．
	 * @return アーカイブファイルのURL文字列．指定が無い場合は{@code null}
	 */
	public String getArchiveURL() {
		// Without a site URL there is no base to resolve against, so the raw value is returned.
		if (archiveURL == null || siteURL == null) {
			return archiveURL;
		}
		try {
			// For example, a site file:/x/site/main.xml with archive "new.app.zip" resolves to
			// file:/x/site/new.app.zip, while an absolute archive URL stays as it is.
			return new URL(new URL(siteURL), archiveURL).toString();
		} catch (MalformedURLException e) {
			return archiveURL;
		}
	}

	/**
	 * アーカイブのURLを設定します．相対URLは更新サイトのURLを基準とします．
	 * @param archiveURL アーカイブのURL文字列
	 */
	public void setArchiveURL(String archiveURL) {
		this.archiveURL = archiveURL;
	}

	public String getSiteURL() {
		return siteURL;
	}

	public void setSiteURL(String siteURL) {
		this.siteURL = siteURL;
	}

	/**
	 * アーカイブのURLのパスの最後の部分を返します．
	 */
	public String getFilename() {
		String url = getArchiveURL();
		if (url == null) {
			return null;
		}
		try {
			// getPath drops any query, so only the path is split.
			url = new URL(url).getPath();
		} catch (MalformedURLException e) {
		}
		// When no '/' is found, lastIndexOf gives -1 and the whole string is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
