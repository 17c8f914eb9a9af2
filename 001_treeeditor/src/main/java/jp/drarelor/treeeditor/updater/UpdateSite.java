package jp.drarelor.treeeditor.updater;

import java.net.URL;

/**
 * Read-only view of one update site: its URL, whether the user may remove it, and its disabled
 * state.
 */
public interface UpdateSite {

    /**
     * 更新サイトに接続するための URL を返す。
     *
     * @return 更新サイトの URL 。
     */
    public URL getURL();

    /**
     * 本更新サイトがユーザ操作で削除可能であるかを返す。
     *
     * @return 削除可能な場合 true 、不能な場合 false 。
     */
    public boolean isRemovable();

    /**
     * 本更新サイトが使用禁止の状態になっているかを返す。
     *
     * @return 使用禁止（無効）の場合 true 、使用可能（有効）の場合 false 。
     */
    public boolean isDisabled();

    /**
     * 使用禁止（無効）または使用可能（有効）のいずれかが存在するかを返す。
     *
     * @return 使用可能（有効）な更新サイトが１つでも存在する場合は true 。有効なサイトが存在しない場合は false 。
     */
    public boolean hasDisabled();

}
