package jp.drarelor.updater.ui;

import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;

/**
 * パッケージリストに表示するパッケージを選ぶフィルタ。
 *
 */
public interface PackageFilter {

    /**
     * パッケージを表示するかを判定する。
     * @param updateSite アップデートサイト
     * @param packageEntry パッケージ
     * @return 表示する場合はtrue
     */
    public boolean accept(UpdateSite updateSite, PackageEntry packageEntry);

}
