/*
 * Wraps a Properties object holding one package's metadata. Each getter reads its key on demand,
 * while the version is parsed once up front and cached. Resource URLs are built by prefixing a
 * path with the "baseUrl" property, and getResourceTextFile reads such a resource as UTF-8 text.
 * Equality and hash code come only from the wrapped properties.
 */
package jp.drarelor.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import jp.drarelor.updater.version.Version;
import jp.drarelor.updater.version.VersionFormatException;

/**
 * パッケージのメタ情報（バージョンやIDなど）を提供します．
 *
 */
public class PackageProperties {
	/** パッケージIDの定義 */
	public static final String PACKAGE_ID_KEY = "package.id";
	
	/** パッケージ名の定義 */
	public static final String PACKAGE_NAME_KEY = "package.name";

	/** パッケージバージョン */
	public static final String PACKAGE_VERSION_KEY = "package.version";
	
	/** ビルド時刻 */
	public static final String BUILD_TIME_KEY = "build.time";

	/** ビルド番号 */
	public static final String BUILD_NUMBER_KEY = "build.number";

	/** ライセンスファイル */
	public static final String LICENSE_FILE_KEY = "license.file";

	/**
	 * Backing store for every getter and kept as passed in, so later changes to it are seen by the
	 * getters but not by the cached version.
	 */
	private Properties properties;
	private Version version;
	
	/**
	 * {@link Properties}を指定してプロパティを取得します．パッケージのバージョン情報フォーマットが
	 * 正しくない場合には{@link VersionFormatException}がスローされます．
	 * @param properties パッケージのプロパティ
	 * @throws VersionFormatException バージョン情報フォーマットが正しくない
	 */
	public PackageProperties(Properties properties) throws VersionFormatException {
		this.properties = properties;
		// Parsing here means a malformed version throws from the constructor, so getVersion never
		// has to parse or fail later.
		this.version = new Version(properties.getProperty(PACKAGE_VERSION_KEY));
	}
	
	/**
	 * プロパティ全体を返します．
	 * @return プロパティ
	 */
	public Properties getProperties() {
		return this.properties;
	}
	
	/**
	 * パッケージの識別子を返します．
	 * @return パッケージの識別子
	 */
	public String getPackageID() {
		return this.properties.getProperty(PACKAGE_ID_KEY);
	}
	
	/**
	 * パッケージ名を返します．指定が無い場合は識別子が返されます．
	 * @return パッケージ名
	 */
	public String getPackageName() {
		// The fallback id is looked up before the call, so with neither key present the result is
		// null.
		return this.properties.getProperty(PACKAGE_NAME_KEY, getPackageID());
	}

	/**
	 * パッケージバージョンを返します．
	 * @return パッケージバージョン
	 */
	public Version getVersion() {
		return this.version;
	}
	
	
	/**
	 * ビルド番号を返します．指定ない場合は{@code null}が返されます．
	 * @return ビルド番号
	 */
	public String getBuildNumber() {
		return properties.getProperty(BUILD_NUMBER_KEY);
	}

	/**
	 * ビルド時刻を返します．指定ない場合は{@code null}が返されます．
	 * @return ビルド時刻
	 */
	public String getBuildTime() {
		return properties.getProperty(BUILD_TIME_KEY);
	}

	/**
	 * パッケージ内のリソースを取得します．
	 * @param resourcePath リソースパス
	 * @return リソースのURL
	 * @throws MalformedURLException ベースURLとリソースのパスからURLの生成に失敗
	 */
	public URL getResource(String resourcePath) throws MalformedURLException {
		String baseUrl = properties.getProperty("baseUrl");
		// Plain string concatenation: a base of ".../pkg/" with path "LICENSE" gives
		// ".../pkg/LICENSE", so any separator must be in one of the two parts.
		return new URL(baseUrl + resourcePath);
	}

	/**
	 * パッケージ内のテキストリソースをUTF-8で読み込みます．読み込みに失敗した場合は{@code null}が返されます．
	 * @param resourcePath リソースパス
	 * @return リソースの内容
	 * @throws IOException リソースを開けない
	 */
	public String getResourceTextFile(String resourcePath) throws IOException {
		URL url = getResource(resourcePath);
		InputStream is = url.openStream();
		StringWriter writer = new StringWriter();
		try {
			Reader reader = new InputStreamReader(is, "UTF-8");
			
			char[] cbuf = new char[1024];
			int readCount;
			// read returns -1 at end of stream; each pass appends up to 1024 chars.
			while ((readCount = reader.read(cbuf)) >= 0) {
				writer.write(cbuf, 0, readCount);
			}
		} catch (IOException e) {
			// Only read errors give null; failing to open the stream above throws instead.
			return null;
		} finally {
			try {
				// A failed close is ignored, so text already read is still returned.
				is.close();
			} catch (IOException e) {
			}
		}
		return writer.toString();
	}
	
	@Override
	public int hashCode() {
		return this.properties.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PackageProperties))
			return false;
		PackageProperties p = (PackageProperties) obj;
		// The version is derived from these same properties, so comparing them alone is enough and
		// stays consistent with hashCode.
		return p.properties.equals(properties);
	}
}
