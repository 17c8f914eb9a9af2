/*
 * Loads a UTF-8 properties file in the constructor, if the file exists, and holds it in memory
 * until save writes it back. The main site is a single key, while sub sites are numbered keys
 * site.sub.0, site.sub.1 and so on, each with an optional ".disabled" flag. Every mutator rebuilds
 * the list from the properties with getSubUpdateSiteList, changes it, then rewrites the keys as 0
 * to n-1. Changes reach disk only when save is called.
 */
package jp.drarelor.treeeditor.updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import jp.drarelor.treeeditor.TreeNodeDataManager;

/**
 * Update-server の接続ＵＲＬ情報を管理するクラス。
 *
 */
public class UpdaterProperties {

	/** プロパティのキー名。メインのサイト情報。 */
    private static final String MAIN_UPDATE_SITE = "site.main";
    /** プロパティのキー名。サブのサイト情報。 */
    private static final String SUB_UPDATE_SITE = "site.sub.";

    /** 設定値キーの命名規則に使用する接尾語。無効化の指定。 */
    private static final String SUFFIX_DISABLED = ".disabled";

	/** 設定ファイル。 */
	private File file;
	/** 設定情報。 */
	private Properties props;

	/**
	 * インスタンスを生成する。設定内容を読み込む。
	 *
	 * @param theFile 設定ファイル。
	 * @exception IOException
	 *   読み込み時にエラーが発生しました。
	 * @exception IllegalArgumentException
	 *   パラメータ theFile が null です。
	 */
	public UpdaterProperties(File theFile) throws IOException {

		super();

		if (theFile == null) {
			throw new IllegalArgumentException();
		}

		this.file = theFile;
		this.props = new Properties();

		// A missing file is not an error: the settings start empty, and the first save creates the
		// file.
		if (this.file.exists() == true) {

			// 設定ファイルがあるときのみ読込み
			InputStream in = null;
			try {
				in = new FileInputStream(this.file);
				this.props.load(new BufferedReader(new InputStreamReader(in, "utf-8")));
			}
			finally {
				// Runs whether or not loading succeeded, so the stream is handed to close even
				// when props.load throws.
				TreeNodeDataManager.close(in);
				in = null;
			}

		}

	}

	/**
	 * 現在の状態を設定ファイルに反映させて保存する。
	 *
	 * @exception IOException
	 *   保存時にエラーが発生しました。
	 */
	public void save() throws IOException {

		OutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, so the stored properties replace the
			// whole previous content.
			out = new FileOutputStream(this.file);
			BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));

			this.props.store(bufWriter, "updater.properties");

			// バッファ確定
			bufWriter.flush();
		}
		finally {
			// Runs whether or not the write succeeded.
			TreeNodeDataManager.close(out);
			out = null;
		}

	}

	/**
	 * メイン更新サイトのＵＲＬを返す。
	 *
	 * @return メイン更新サイトのＵＲＬ。メイン更新サイトが設定されていなければ null を返す。
	 */
	public String getMainUpdateSite() {

		if (this.props.containsKey(MAIN_UPDATE_SITE) == false) {
			return null;
		}
		return this.props.getProperty(MAIN_UPDATE_SITE);

	}

	/**
	 * 有効となっているサブ更新サイトのＵＲＬを返す。
	 *
	 * @return サブ更新サイトのＵＲＬ。有効となっている更新サイトのＵＲＬがなければ要素数 0 の配列。
	 */
	public String[] getEnabledSubUpdateSites() {

		// サブ更新サイトリストの取得
		ArrayList<UpdateSiteDesc> list = this.getSubUpdateSiteList();

		// 有効なＵＲＬのみを戻り値に代入
		ArrayList<String> ret = new ArrayList<String>();

		// 全数分ループ
		for (int i = 0; i < list.size(); i++) {

			// Disabled entries are skipped; enabled ones keep their index order.
			UpdateSiteDesc subUrl = list.get(i);

			// 有効だった場合のみ追加
			if (subUrl.isDisabled() == false) {
				ret.add(subUrl.getURL());
			}

		}

		// 戻り値返す
		return ret.toArray(new String[0]);

	}

	/**
	 * サブURL情報を返す。
	 *
	 * @return サブURL情報。
	 */
	public UpdateSiteDesc[] getSubUpdateSites() {

		return this.getSubUpdateSiteList().toArray(new UpdateSiteDesc[0]);

	}

	/**
	 * 新しいサブ更新サイトＵＲＬを追加する。
	 *
	 * @param theURL 更新サイトのURL。
	 * @exception IllegalArgumentException
	 *   パラメータ theURL が null です。
	 */
	public void addSubUpdateSite(URL theURL) {

		// No duplicate check is made: adding a URL already present creates a second entry, and the
		// new entry always starts enabled.
		if (theURL == null) {
			throw new IllegalArgumentException();
		}

		// サブ更新サイトリストの取得
		ArrayList<UpdateSiteDesc> list = this.getSubUpdateSiteList();

		// ＵＲＬ追加
		list.add(new UpdateSiteDesc(theURL.toString(), false));

		// 追加反映
		for (int i = 0; i < list.size(); i++) {

			// Rewrites every index, not only the new one, so older entries that had no ".disabled"
			// key gain an explicit "false".
			UpdateSiteDesc subUrl = list.get(i);
			this.props.setProperty(this.getSubSiteKey(i), subUrl.getURL());
			this.props.setProperty(this.getSubSiteKey(i) + SUFFIX_DISABLED, String.valueOf(subUrl.isDisabled()));

		}

	}

	/**
	 * 指定したサブ更新サイトＵＲＬを削除する。<br />
	 * 該当するＵＲＬが無い場合は何もしない。
	 *
	 * @param theURL 削除する更新サイトのURL。
	 * @exception IllegalArgumentException
	 *   パラメータ theURL が null です。
	 */
	public void removeSubUpdateSite(URL theURL) {

		if (theURL == null) {
			throw new IllegalArgumentException();
		}

		// サブ更新サイトリストの取得
		ArrayList<UpdateSiteDesc> list = this.getSubUpdateSiteList();

		// 削除対象のインデックスを取得
		int index = -1;
		// The loop does not break, so when the same URL appears more than once, the last matching
		// index wins and only that one entry is removed.
		for (int i = 0; i < list.size(); i++) {

			if (list.get(i).getURL().equals(theURL.toString()) == true) {
				index = i;
			}

		}

		// 見つからない場合は無視して終了
		if (index < 0) {
			return;
		}

		// 全ＵＲＬ削除
		for (int i = 0; i < list.size(); i++) {

			// All old keys must go first because the list shrinks by one: with entries 0, 1 and 2,
			// removing 1 rewrites keys 0 and 1, and a leftover site.sub.2 would otherwise be read
			// back as an entry.
			this.props.remove(this.getSubSiteKey(i));
			this.props.remove(this.getSubSiteKey(i) + SUFFIX_DISABLED);

		}

		// ＵＲＬを削除する
		list.remove(index);

		// 削除したリストを再設定する
		for (int i = 0; i < list.size(); i++) {

			UpdateSiteDesc subUrl = list.get(i);
			this.props.setProperty(this.getSubSiteKey(i), subUrl.getURL());
			this.props.setProperty(this.getSubSiteKey(i) + SUFFIX_DISABLED, String.valueOf(subUrl.isDisabled()));

		}

	}

	/**
	 * 指定したサブ更新サイトの無効化の有無を設定する。
	 *
	 * @param theURL 設定する更新サイトのURL。
	 * @param theDisabled 無効化する場合 true 、有効にする場合 false 。
	 * @exception IllegalArgumentException
	 *   パラメータ theURL が null です。
	 */
	public void setDisabled(URL theURL, boolean theDisabled) {

		if (theURL == null) {
			throw new IllegalArgumentException();
		}

		// サブ更新サイトリストの取得
		ArrayList<UpdateSiteDesc> list = this.getSubUpdateSiteList();

		// ＵＲＬの設定変更を行う
		for (int i = 0; i < list.size(); i++) {

			// Unlike removal, every entry whose string form equals the URL is updated.
			if (list.get(i).getURL().equals(theURL.toString()) == true) {
				list.set(i, new UpdateSiteDesc(theURL.toString(), theDisabled));
			}

		}

		// 変更を設定に反映する
		for (int i = 0; i < list.size(); i++) {

			UpdateSiteDesc subUrl = list.get(i);
			this.props.setProperty(this.getSubSiteKey(i), subUrl.getURL());
			this.props.setProperty(this.getSubSiteKey(i) + SUFFIX_DISABLED, String.valueOf(subUrl.isDisabled()));

		}

	}

	/**
	 * サブ更新サイトのリストを返す。
	 *
	 * @return サブ更新サイトのリスト。
	 */
	private ArrayList<UpdateSiteDesc> getSubUpdateSiteList() {

		// サブ更新サイト情報のリストを生成
		ArrayList<UpdateSiteDesc> subSites = new ArrayList<UpdateSiteDesc>();

		// インデックス値を元に情報を取得する
		int count = 0;
		// Scanning stops at the first missing index, so with keys site.sub.0 and site.sub.2 only
		// entry 0 is read. The count is also capped at Short.MAX_VALUE.
		while (this.props.containsKey(this.getSubSiteKey(count)) == true
				&& count < Short.MAX_VALUE) {

			// ＵＲＬ
			String key = this.getSubSiteKey(count);
			String url = this.props.getProperty(key);

			// 無効化
			String disabled = this.props.getProperty(key + SUFFIX_DISABLED);
			// A missing flag means enabled. parseBoolean returns true only for "true", ignoring
			// case, and any other text is read as enabled.
			boolean bdisabled = false;
			if (disabled != null) {
				bdisabled = Boolean.parseBoolean(disabled);
			}

			// リストに追加
			subSites.add(new UpdateSiteDesc(url, bdisabled));

			// 次へ
			count++;

		}

		return subSites;

	}

	/**
	 * サブ更新サイトキーのキーを取得する。
	 *
	 * @param index サブ更新サイト情報キーのインデックス。
	 * @return サブ更新サイトのキー。
	 */
	private String getSubSiteKey(int index) {

		// For example, index 3 yields "site.sub.3", and the matching flag key is
		// "site.sub.3.disabled".
		return SUB_UPDATE_SITE + index;

	}

}
