package jp.drarelor.treeeditor.updater;

import java.net.URL;

/**
 * 更新サービスの各種情報変更を通知するインターフェース。
 *
 */
public interface UpdateServiceListener {

    /**
     * 更新サイトが追加されたことを、通知する。
     *
     * @param theService 更新サービスを所有するクラス。
     * @param theSiteURL 追加された更新サイトのＵＲＬ。
     */
    void updateSiteAdded(UpdateService theService, URL theSiteURL);

    /**
     * 更新サイトが削除されたことを、通知する。
     *
     * @param theService 更新サービスを所有するクラス。
     * @param theSiteURL 削除された更新サイトのＵＲＬ。
     */
    void updateSiteRemoved(UpdateService theService, URL theSiteURL);

    /**
     * 更新サイトの ON/OFF 状態が変更されたことを、通知する。
     *
     * @param theService 更新サービスを所有するクラス。
     * @param theSiteURL 変更された更新サイトのＵＲＬ。
     */
    void updateSiteChanged(UpdateService theService, URL theSiteURL);

    /**
     * アプリケーションが削除されたことを、通知する。
     *
     * @param theService 更新サービスを所有するクラス。
     * @param theAppId アプリケーションＩＤ。
     */
    void applicationRemoved(UpdateService theService, String theAppId);

    /**
     * アプリケーションの ON/OFF 状態が変更されたことを、通知する。
     *
     * @param theService 更新サービスを所有するクラス。
     * @param theAppId アプリケーションＩＤ。
     */
    void applicationChanged(UpdateService theService, String theAppId);

}
