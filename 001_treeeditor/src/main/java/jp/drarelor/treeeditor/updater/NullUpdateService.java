/*
 * Implements UpdateService as a do-nothing service: the mutating methods return without changing
 * state or notifying listeners, and the queries report no sites and no packages.
 */
package jp.drarelor.treeeditor.updater;

import java.io.IOException;
import java.net.URL;

import jp.drarelor.updater.site.UpdateSiteFetcher;
import jp.drarelor.updater.version.VersionFormatException;

/**
 * Updater機能が無効な時に使用する、{@link UpdateService}インターフェース実装クラス。
 *
 */
public class NullUpdateService extends AbstractUpdateService {

    /**
     * インスタンスを生成する。
     *
     */
    public NullUpdateService() {

    	super();

    }

    public void addUpdateSite(URL theSiteURL) throws IOException {
    }

    public UpdateSiteFetcher getFetcher() {

    	// A new fetcher is created on every call; none is shared between calls.
    	return new UpdateSiteFetcher();

    }

	public PackageStatus[] getPackages() throws VersionFormatException, IOException {

		return new PackageStatus[0];

	}

	public PackageStatus findPackageById(String theId) throws VersionFormatException, IOException {

		// Returns null rather than a status object, so callers must check for null before using
		// the result.
		return null;

	}

    public UpdateSite[] getUpdateSites() throws IOException {

    	return new UpdateSite[0];

    }

    public void removeUpdateSite(URL theSiteURL) throws IOException {
    }

	public void removeApplication(String theAppId, boolean theRemoveHomeDir) throws IOException {
	}

	public void setApplicationDisabled(String theAppId, boolean theDisable) throws IOException {
	}

	public void setUpdateSiteDisabled(URL theSiteURL, boolean theDisable) throws IOException {
	}

}
