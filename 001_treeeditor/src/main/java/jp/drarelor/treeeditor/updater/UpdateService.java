package jp.drarelor.treeeditor.updater;

import java.io.IOException;
import java.net.URL;

import jp.drarelor.updater.site.UpdateSiteFetcher;
import jp.drarelor.updater.version.VersionFormatException;

/**
 * 更新情報をダウンロードを行うのに必要な情報を提供するインターフェース。
 *
 */
public interface UpdateService {

	/**
	 * 更新サービスリスナーを追加する。
	 *
	 * @param theListener 更新サービスリスナー。
	 * @exception IllegalArgumentException
	 *   パラメータ theListener が null です。
	 */
	public void addUpdateServiceListener(UpdateServiceListener theListener);

	/**
	 * 更新サービスリスナーを削除する。
	 *
	 * @param theListener 更新サービスリスナー。
	 * @exception IllegalArgumentException
	 *   パラメータ theListener が null です。
	 */
	public void removeUpdateServiceListener(UpdateServiceListener theListener);

    /**
     * 更新サイトに接続を取得するクラスのインスタンスを返す。
     *
     * @return  更新サイトに接続を取得するクラスのインスタンス。
     */
    public UpdateSiteFetcher getFetcher();

    /**
     * 登録されている更新サイトを返す。
     *
     * @return 登録されている更新サイト。登録されていない場合は、要素数 0 の配列。
     * @exception IOException
     *   設定の読み込み時にエラーが発生しました。
     */
    public UpdateSite[] getUpdateSites() throws IOException;

    /**
     * インストールされているパッケージの情報を返す。<br />
     * インストールされているかどうかに関わらず、すべての登録されたパッケージの情報を返す。
     *
     * @return 更新対象のパッケージ情報。
     * @exception VersionFormatException
     *   パッケージ情報のバージョン文字列が不正です。
     * @exception IOException
     *   アクセス時にエラーが発生しました。
     */
    public PackageStatus[] getPackages() throws VersionFormatException, IOException;

    /**
     * 指定したIDのパッケージを割り当てたパッケージ情報を返す。<br />
     * ＩＤに対応したパッケージ情報は、インストールされているかどうかに関わらず、最新バージョンの情報を返す。
     *
     * @param theId パッケージＩＤ。
     * @return パッケージ情報。該当するＩＤのパッケージ情報が無い場合はその旨返す。
     * @exception VersionFormatException
     *   パッケージ情報のバージョン文字列が不正です。
     * @exception IOException
     *   アクセス時にエラーが発生しました。
     */
    public PackageStatus findPackageById(String theId) throws VersionFormatException, IOException;

    /**
     * 更新サイトを追加する。
     *
     * @param theSiteURL 更新サイトのＵＲＬ。
     * @exception IOException
     *   追加時にエラーが発生しました。
     */
    void addUpdateSite(URL theSiteURL) throws IOException;

    /**
     * 指定した更新サイトを削除する。<br />
     * 指定したＵＲＬの更新サイトが存在しない場合は、無視する。
     *
     * @param theSiteURL 削除する更新サイトのＵＲＬ。
     * @exception IOException
     *   削除時にエラーが発生しました。
     */
    void removeUpdateSite(URL theSiteURL) throws IOException;

    /**
     * 指定した更新サイトの ON / OFF 状態を変更する。<br />
     * 指定したＵＲＬの更新サイトが存在しない場合は、無視する。<br />
     * プログラムの更新には、すべてのサイトがＯＮの状態のリポジトリを対象とする。
     *
     * @param theSiteURL 設定する更新サイトのＵＲＬ。
     * @param theDisable 無効化する場合 true 、有効にする場合 false 。
     * @exception IOException
     *   状態設定時にエラーが発生しました。
     */
    void setUpdateSiteDisabled(URL theSiteURL, boolean theDisable) throws IOException;

	/**
	 * アプリケーションを削除する。<br />
	 * 引数theRemoveHomeDirをtrueに指定することで、ユーザーホームを削除する。<br />
	 * 指定したＩＤのアプリケーションが存在しない場合は該当する全アプリケーションに対して処理する。
	 *
	 * @param theAppId アプリケーションＩＤ。
	 * @param theRemoveHomeDir ユーザーホームを削除するか否か。
	 * @exception IOException
	 *   アプリケーションの削除時にエラーが発生しました。
	 */
	void removeApplication(String theAppId, boolean theRemoveHomeDir) throws IOException;

	/**
	 * アプリケーションの ON / OFF 状態を変更する。<br />
	 * 指定したＩＤのアプリケーションが存在しない場合は該当する全アプリケーションに対して処理する。
	 *
	 * @param theAppId アプリケーションＩＤ。
	 * @param theDisable 無効化する場合 true 、有効にする場合 false 。
	 * @exception IOException
	 *   アプリケーションの状態設定時にエラーが発生しました。
	 */
	void setApplicationDisabled(String theAppId, boolean theDisable) throws IOException;

}
