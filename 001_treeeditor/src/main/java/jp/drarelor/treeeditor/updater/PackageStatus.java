package jp.drarelor.treeeditor.updater;

import jp.drarelor.updater.version.Version;

/**
 * 更新対象パッケージの情報を表すインターフェース。
 *
 */
public interface PackageStatus {

    /**
     * パッケージ名を返す。
     *
     * @return パッケージ名。
     */
    public String getName();

    /**
     * パッケージＩＤを返す。
     *
     * @return パッケージＩＤ。
     */
    public String getId();

    /**
     * パッケージバージョンを返す。
     *
     * @return パッケージバージョン。
     */
    public Version getVersion();

    /**
     * パッケージがインストールされているアプリケーションが無効化されているかどうかを返す。<br />
     * 複数のサイトで同一パッケージが定義されている場合は、１つでも無効化されていない
     * サイトでパッケージ定義が存在する場合は false となる。
     *
     * @return アプリケーションが無効化されている場合 true 、されていない場合 false 。
     */
    boolean isDisabled();

}
