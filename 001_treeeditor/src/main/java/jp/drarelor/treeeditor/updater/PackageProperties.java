package jp.drarelor.treeeditor.updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import jp.drarelor.updater.version.Version;
import jp.drarelor.updater.version.VersionFormatException;

/**
 * プロパティ ファイル &quot;package.properties&quot;の内容を管理するクラス。
 *
 */
public class PackageProperties {

	private static final String PROPS_PREFIX = "package.";
	private static final String PROPS_ID = PROPS_PREFIX + "id";
	private static final String PROPS_NAME = PROPS_PREFIX + "name";
	private static final String PROPS_VERSION = PROPS_PREFIX + "version";

	/** ID。 */
	private String id = null;
	/** パッケージ名。 */
	private String name = null;
    /** バージョン情報。 */
    private Version version = null;

    /**
     * インスタンスを生成する。
     *
     */
    public PackageProperties() {

    	super();

    }

    /**
     * IDを取得する。
     *
     * @return ID。
     */
    public String getId() {

    	return id;

    }

    /**
     * IDを設定する。
     *
     * @param theId ID.
     */
    public void setId(String theId) {

    	this.id = theId;

    }

    /**
     * パッケージ名を取得する。
     *
     * @return パッケージ名。
     */
    public String getName() {

    	return this.name;

    }

    /**
     * パッケージ名を設定する。
     *
     * @param theName パッケージ名。
     */
    public void setName(String theName) {

    	this.name = theName;

    }

    /**
     * バージョン情報を取得する。
     *
     * @return バージョン情報。
     */
    public Version getVersion() {

    	return this.version;

    }

    /**
     * バージョン情報を設定する。
     *
     * @param theVersion バージョン情報。
     */
    public void setVersion(Version theVersion) {

    	this.version = theVersion;

    }

    /**
     * プロパティ情報をコピーする。
     *
     * @param theOut コピー先のインスタンス。
     * @exception IllegalArgumentException
     *   パラメータ theOutがnullです。
     */
    public void copyTo(PackageProperties theOut) {

    	if (theOut == null) {
    		throw new IllegalArgumentException();
    	}

    	// Shallow copy: both instances share the same Version object afterwards.
    	theOut.setId(this.id);
    	theOut.setName(this.name);
    	theOut.setVersion(this.version);

    }

    /**
     * {@link Properties}からプロパティ情報を取得する。
     *
     * @param theProps プロパティ。
     * @exception VersionFormatException
     *   プロパティ &quot;package.version&quot;の値が{@link Version}の文字列表現として不正です。
     * @exception IllegalArgumentException
     *   パラメータ theProps が null です。<br />
     *   プロパティ &quot;package.id&quot;の値がnullです。<br />
     *   プロパティ &quot;package.name&quot;の値がnullです。<br />
     *   プロパティ &quot;pacakge.version&quot;の値がnullです。
     */
    public void set(Properties theProps) throws VersionFormatException {

    	if (theProps == null) {
    		throw new IllegalArgumentException();
    	}

    	// Fields are overwritten before each check. If the name is missing, id already holds the
    	// new value, name becomes null and version keeps its old value.
    	this.id = theProps.getProperty(PROPS_ID);
    	if (this.id == null) {
    		throw new IllegalArgumentException();
    	}

    	this.name = theProps.getProperty(PROPS_NAME);
    	if (this.name == null) {
    		throw new IllegalArgumentException();
    	}

    	// Unlike id and name, a missing version gets no null check here. The null goes straight to
    	// the Version constructor.
    	this.version = new Version(theProps.getProperty(PROPS_VERSION));

    }

    /**
     * ストリームから、プロパティ情報を認込む。
     *
     * @param theIn 認込むストリーム。
     * @exception IOException
     *   読み込み時にエラーが発生しました。
     * @exception VersionFormatException
     *   プロパティ &quot;package.version&quot;の値が{@link Version}の文字列表現として不正です。
     * @exception IllegalArgumentException
     *   パラメータ theIn が null です。<br />
     *   プロパティ &quot;package.id&quot;の値がnullです。<br />
     *   プロパティ &quot;package.name&quot;の値がnullです。<br />
     *   プロパティ &quot;pacakge.version&quot;の値がnullです。<br />
     */
    public void load(InputStream theIn) throws IOException, VersionFormatException {

    	if (theIn == null) {
    		throw new IllegalArgumentException();
    	}

    	// Read as UTF-8 to match save, instead of the ISO-8859-1 that Properties.load(InputStream)
    	// assumes.
    	InputStreamReader reader = new InputStreamReader(theIn, "utf-8");
    	Properties props = new Properties();
    	// The stream is not closed here. The caller keeps ownership of it.
    	props.load(new BufferedReader(reader));

    	this.set(props);

    }

    /**
     * プロパティ情報をストリームに書き込む。
     *
     * @param theOut 書出し先ストリーム。
     * @exception IOException
     *   書込み時にエラーが発生しました。
     * @exception IllegalArgumentException
     *   パラメータ theOut が null です。
     * @exception IllegalStateException
     *   IDが設定されていません。<br />
     *   パッケージ名が設定されていません。<br />
     *   バージョン情報が設定されていません。
     */
    public void save(OutputStream theOut) throws IOException {

    	if (theOut == null) {
    		throw new IllegalArgumentException();
    	}

    	// チェック
    	if (this.id == null || this.name == null || this.version == null) {
    		// All three fields must be set, and nothing is written to the stream when one is
    		// missing.
    		throw new IllegalStateException();
    	}

    	// 書込み
    	BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(theOut, "utf-8"));

    	Properties props = new Properties();
    	props.setProperty(PROPS_ID, this.id);
    	props.setProperty(PROPS_NAME, this.name);
    	props.setProperty(PROPS_VERSION, this.version.getStringRepresentation());

    	// Besides the "package.properties" header, store also writes a timestamp comment line.
    	props.store(bufWriter, "package.properties");

    	// The flush is needed so the buffered text reaches theOut. The stream itself is left open.
    	bufWriter.flush();

    }

}
