/*
 * Event carrying an update site and the packages detected as updated on it; both are stored as
 * given in the constructor and returned unchanged, without being copied.
 */
package jp.drarelor.updater.event;

import java.util.EventObject;
import java.util.List;

import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;

/**
 * パッケージの更新を知らせるイベントです．
 *
 */
public class UpdateNotifierEvent extends EventObject {
	private UpdateSite updateSite;
	private List<PackageEntry> updatedPackageList;

	/**
	 * @param source イベントの発生元
	 * @param updateSite 更新サイト情報
	 * @param updatedPackageList 更新が検出されたパッケージリスト
	 */
	public UpdateNotifierEvent(Object source, UpdateSite updateSite, List<PackageEntry> updatedPackageList) {
		super(source);
		this.updateSite = updateSite;
		this.updatedPackageList = updatedPackageList;
	}

	/**
	 * 更新サイト情報を返します．
	 * @return 更新サイト情報
	 */
	public UpdateSite getUpdateSite() {
		return updateSite;
	}

	/**
	 * 更新が検出されたパッケージリストを返します．
	 * @return 更新が検出されたパッケージリスト
	 */
	public List<PackageEntry> getUpdatedPackageList() {
		return updatedPackageList;
	}
}
