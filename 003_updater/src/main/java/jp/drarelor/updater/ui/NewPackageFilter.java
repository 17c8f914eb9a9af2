/*
 * Package filter that accepts an update-site entry only when the shared PackageConfiguration does
 * not report its id as existing. The configuration is fetched once at construction, which is where
 * IOException can arise.
 */
package jp.drarelor.updater.ui;

import java.io.IOException;

import jp.drarelor.updater.PackageConfiguration;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;

public class NewPackageFilter implements PackageFilter {

    private PackageConfiguration packageConfiguration;

    public NewPackageFilter() throws IOException {
        packageConfiguration = PackageConfiguration.getInstance();
    }

    public boolean accept(UpdateSite updateSite, PackageEntry packageEntry) {
        return !packageConfiguration.existsPackage(packageEntry.getId());
    }

}
