/*
 * Downloads every registered update-site XML file, optionally through a proxy, and parses them
 * into one merged UpdateSite. Parsing runs through a chain of ElementDeserializer objects. The
 * document-level one accepts only the update-site root, the root one creates a deserializer for
 * each package or package-def child, and those fill an entry from attributes and a description
 * child, then add it to the site when the element ends. Package definitions are flagged as main
 * when their id and site URL match the values given to setMainPackage.
 */
package jp.drarelor.updater.site;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import jp.drarelor.common.xml.ElementDeserializer;
import jp.drarelor.common.xml.TextElementDeserializer;
import jp.drarelor.common.xml.XMLDeserializer;
import jp.drarelor.updater.version.Version;
import jp.drarelor.updater.version.VersionFormatException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 指定された更新サイト情報をクロールするためのユーティリティクラス
 *
 */
public class UpdateSiteFetcher {
	public static final String ROOT_ELEMENT = "update-site";
	public static final String PACKAGE_ENTRY_ELEMENT = "package";
	public static final String DESCRIPTION_ELEMENT = "description";
	public static final String PACKAGE_DEF_ENTRY_ELEMENT = "package-def";

	
	/**
	 * Guarded by synchronizing on itself, since sites may be added while a fetch copies the list.
	 */
	private List<URL> siteUrlList;
	
	/** プロキシ．デフォルトはProxy.NO_PROXY */
	private Proxy proxy;
	
	/** メインパッケージID */
	private String mainPackageId;
	
	/** メインパッケージ用URLプレフィックス */
	private String mainPackageUrlPrefix;
	
	/**
	 * アップデートサイトクローラのインスタンスを作成します．
	 */
	public UpdateSiteFetcher() {
		siteUrlList = new ArrayList<URL>();
		proxy = Proxy.NO_PROXY;
	}
	
	/**
	 * 更新サイトのURLを追加します．
	 * @param url URL
	 */
	public void addSite(URL url) {
		synchronized (siteUrlList) {
			siteUrlList.add(url);
		}
	}
	
	/**
	 * 更新サイトのURLを追加します．
	 * @param url URL 
	 * @throws MalformedURLException URL文字列が不正
	 */
	public void addSite(String url) throws MalformedURLException {
		addSite(new URL(url));
	}
	
	/**
	 * プロキシを設定します．{@link Proxy#NO_PROXY}を指定することでプロキシを外すことができます．
	 * @param proxy プロキシ 
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
	/**
	 * プロキシを設定します．
	 * @param proxyHost プロキシホスト
	 * @param proxyPort プロキシポート
	 */
	public void setProxy(String proxyHost, int proxyPort) {
		// Always an HTTP proxy; the InetSocketAddress constructor tries to resolve the host name
		// when it is created.
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	}
	
	/**
	 * 登録された更新サイトのURLから更新サイト情報を取得します．
	 * @return 更新サイト情報
	 * @throws IOException 情報ファイルの読み出しに失敗
	 * @throws SAXException XML解析時にエラーが発生
	 * @throws ParserConfigurationException パースエラー
	 */
	public UpdateSite fetch() throws IOException, SAXException, ParserConfigurationException {
		List<URL> updateSiteUrlList;
		synchronized (siteUrlList) {
			// Copying under the lock lets the download, which may be slow, run without holding it.
			updateSiteUrlList = new ArrayList<URL>(siteUrlList);
		}
		
		UpdateSite updateSite = new UpdateSite();
		
		for (URL url : updateSiteUrlList) {
			// All sites go into the same UpdateSite in registration order; an exception from any
			// site propagates and discards the partly built result.
			fetch(updateSite, url);
		}
		return updateSite;
	}
	
	private void fetch(UpdateSite updateSite, URL url) throws IOException, SAXException, ParserConfigurationException {
		URLConnection connection = null;
		InputStream is = null;
		
		try {
			// Each connection uses the proxy set at this moment, so setProxy affects later
			// fetches.
			connection = url.openConnection(proxy);
			connection.connect();
			is = connection.getInputStream();
			
			// The site URL string is stored into every entry from this file, and it is what
			// isMainPackage matches against the prefix.
			UpdateSiteDeserializer updateSiteDeserializer = new UpdateSiteDeserializer(url.toString(), updateSite);
			XMLDeserializer deserializer = new XMLDeserializer();
			deserializer.deserialize(new InputSource(is), updateSiteDeserializer);
		} finally {
			// is stays null if opening the connection or its stream failed.
			if (is != null)
				is.close();
		}
	}
	
	/**
	 * パッケージ定義エントリのメインパッケージフラグのために，パッケージIDを取得します．
	 * 通常，プロジェクト識別子となります．
	 * 
	 * @return メインパッケージID
	 */
	public String getMainPackageId() {
		return mainPackageId;
	}

	/**
	 * パッケージ定義エントリのメインパッケージフラグのために，配布先サイトURLのプレフィックスを取得します．
	 * 
	 * @return メインパッケージ用サイトURLのプレフィックス
	 */
	public String getMainPackageUrlPrefix() {
		return mainPackageUrlPrefix;
	}

	/**
	 * パッケージ定義エントリのメインパッケージフラグを判定するためにパッケージIDとサイトURLを設定します．
	 * 
	 * @param mainPackageId プロジェクト識別子
	 * @param urlPrefix 更新サイトURLのプレフィックス
	 */
	public void setMainPackage(String mainPackageId, String urlPrefix) {
		this.mainPackageId = mainPackageId;
		this.mainPackageUrlPrefix = urlPrefix;
	}
	
	/**
	 * パッケージ定義エントリからメインパッケージかどうか判定します．
	 *  
	 * @return メインパッケージの場合は{@code true}
	 * @see #setMainPackage(String, String)
	 */
	private boolean isMainPackage(PackageDefEntry entry) {
		// Both values must be set; until setMainPackage is called, every definition is treated as
		// non-main.
		if (mainPackageId == null || mainPackageUrlPrefix == null)
			return false;
		String id = entry.getId();
		String siteUrl = entry.getSiteURL();
		// Example: with main id "core" and prefix P, a definition with id "core" read from a site
		// whose URL starts with P is main; the same id from another site is not.
		return mainPackageId.equals(id) && siteUrl.startsWith(mainPackageUrlPrefix);
	}
	
	/**
	 * Document-level handler: its only accepted child is the update-site root, and any other root
	 * element aborts parsing with a SAXException.
	 */
	public class UpdateSiteDeserializer implements ElementDeserializer {
		private String siteURL;
		private UpdateSite updateSite;
		
		public UpdateSiteDeserializer(String updateSiteURL, UpdateSite updateSite) {
			super();
			this.siteURL = updateSiteURL;
			this.updateSite = updateSite;
		}
		
		@Override
		public ElementDeserializer getChildElementDeserializer(String name, Attributes attributes) throws SAXException {
			if (ROOT_ELEMENT.equals(name)) {
				return new UpdateSiteRootDeserializer(siteURL, updateSite);
			}
			throw new SAXException("unknwon element: " + name);
		}

		@Override
		public String getElementName() {
			return null;
		}

		@Override
		public void readTextNode(String text) throws SAXException {
		}
		
		@Override
		public void endElement() {
		}
	}

	
	/**
	 * 更新サイトで定義された{@link UpdateSiteFetcher#ROOT_ELEMENT update-site}要素に対してのXML解析処理クラス．
	 *
	 */
	public class UpdateSiteRootDeserializer implements ElementDeserializer {
		private String siteURL;
		private UpdateSite updateSite;
		
		public UpdateSiteRootDeserializer(String sourceURL, UpdateSite updateSite) {
			super();
			this.siteURL = sourceURL;
			this.updateSite = updateSite;
		}
		
		@Override
		public ElementDeserializer getChildElementDeserializer(String name, Attributes attributes) throws SAXException {
			try {
				if (PACKAGE_ENTRY_ELEMENT.equals(name)) {
					PackageEntryImpl packageEntry = new PackageEntryImpl();
					packageEntry.setSiteURL(siteURL);
					// The entry is created here and receives its site URL before the deserializer
					// reads the attributes.
					return new PackageEntryDeserializer(updateSite, packageEntry, attributes);
				} else if (PACKAGE_DEF_ENTRY_ELEMENT.equals(name)) {
					PackageDefEntryImpl packageDefEntry = new PackageDefEntryImpl();
					packageDefEntry.setSiteURL(siteURL);
					return new PackageDefEntryDeserializer(updateSite, packageDefEntry, attributes);
				}
			} catch (VersionFormatException e) {
				// Rethrown as SAXException, so a bad version attribute aborts parsing like any
				// other XML error.
				throw new SAXException(e.getMessage(), e);
			}
			throw new SAXException("unknown element: " + name);
		}
		
		@Override
		public String getElementName() {
			return ROOT_ELEMENT;
		}
		
		@Override
		public void readTextNode(String text) throws SAXException {
		}
		
		@Override
		public void endElement() {
		}
	}
	
	/**
	 * 更新サイトのパッケージ情報で定義された{@link UpdateSiteFetcher#PACKAGE_ENTRY_ELEMENT package}要素に対してのXML解析処理クラス．
	 *
	 */
	public class PackageEntryDeserializer implements ElementDeserializer {
		private UpdateSite updateSite;
		private PackageEntryImpl entry;
		
		public PackageEntryDeserializer(UpdateSite updateSite, PackageEntryImpl entry, Attributes attributes) throws SAXException, VersionFormatException {
			super();
			this.updateSite = updateSite;
			this.entry = entry;
			
			String version = attributes.getValue("version");
			if (version == null) {
				// The version is checked and parsed before the id, so a missing or malformed
				// version fails first.
				throw new SAXException("version attribute missing: element=" + getElementName());
			}
			entry.setVersion(new Version(version));
			
			String id = attributes.getValue("id");
			if (id == null) {
				throw new SAXException("id attribute missing: element=" + getElementName());
			}
			entry.setId(id);
			
			// archiveはオプション
			entry.setArchiveURL(attributes.getValue("archive"));
		}

		@Override
		public ElementDeserializer getChildElementDeserializer(String name, Attributes attributes) throws SAXException {
			if (DESCRIPTION_ELEMENT.equals(name)) {
				return new TextElementDeserializer(DESCRIPTION_ELEMENT) {
					@Override
					public void readTextNode(String text) throws SAXException {
						entry.setDescription(text);
					}
				};
			}
			throw new SAXException("unknwon element: " + name);
		}

		@Override
		public String getElementName() {
			return PACKAGE_ENTRY_ELEMENT;
		}
		@Override
		public void readTextNode(String text) throws SAXException {
		}
		@Override
		public void endElement() {
			// The entry joins the site only when its element closes, after the description child
			// has been read.
			updateSite.addPackage(entry);
		}
	}


	/**
	 * 更新サイトのパッケージ情報で定義された{@link UpdateSiteFetcher#PACKAGE_DEF_ENTRY_ELEMENT package-def}要素に対してのXML解析処理クラス．
	 *
	 */
	public class PackageDefEntryDeserializer implements ElementDeserializer {
		private UpdateSite updateSite;
		private PackageDefEntryImpl entry;
		
		public PackageDefEntryDeserializer(UpdateSite updateSite, PackageDefEntryImpl entry, Attributes attributes)  throws SAXException {
			super();
			this.updateSite = updateSite;
			this.entry = entry;
			
			String id = attributes.getValue("id");
			if (id == null) {
				throw new SAXException("id attribute missing: element=" + getElementName());
			}
			entry.setId(id);
			
			String label = attributes.getValue("label");
			if (label == null) {
				throw new SAXException("label attribute missing: element=" + getElementName());
			}
			entry.setLabel(label);
			// Runs after id is set here and siteURL was set by the root deserializer, which are
			// what isMainPackage reads. The label is required, but the description stays unset
			// until its child element is read.
			entry.setMainPacakge(isMainPackage(entry));
		}

		@Override
		public ElementDeserializer getChildElementDeserializer(String name, Attributes attributes) throws SAXException {
			if (DESCRIPTION_ELEMENT.equals(name)) {
				return new TextElementDeserializer(DESCRIPTION_ELEMENT) {
					@Override
					public void readTextNode(String text) throws SAXException {
						entry.setDescription(text);
					}
				};
			}
			throw new SAXException("unknown element: " + name);
		}
		
		@Override
		public String getElementName() {
			return PACKAGE_DEF_ENTRY_ELEMENT;
		}
		@Override
		public void readTextNode(String text) throws SAXException {
		}
		@Override
		public void endElement() {
			// As with packages, the definition is added at element end, so a later definition with
			// the same id replaces it in the site's table.
			updateSite.addPackageDef(entry);
		}
	}

}
