/*
 * Manages application updates: it builds an UpdateSiteFetcher from the main and the enabled sub
 * update sites in UpdaterProperties, checks for updates on a background thread, lists installed
 * packages, and records uninstalls and disabled packages as files. Every change to the site list
 * is saved first, then listeners are notified, then the fetcher is rebuilt. getFetcher and
 * refreshFetcher are synchronized on this object. Each package's disabled state is read from a
 * marker file and cached in disableMap; setApplicationDisabled removes that package's cache entry.
 */
package jp.drarelor.treeeditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.treeeditor.updater.AbstractUpdateService;
import jp.drarelor.treeeditor.updater.PackageProperties;
import jp.drarelor.treeeditor.updater.PackageStatus;
import jp.drarelor.treeeditor.updater.UpdateSite;
import jp.drarelor.treeeditor.updater.UpdateSiteDesc;
import jp.drarelor.treeeditor.updater.UpdaterProperties;
import jp.drarelor.updater.PackageConfiguration;
import jp.drarelor.updater.PackageUpdateNotifier;
import jp.drarelor.updater.event.UpdateNotifierEvent;
import jp.drarelor.updater.event.UpdateNotifierListener;
import jp.drarelor.updater.site.UpdateSiteFetcher;
import jp.drarelor.updater.ui.DefaultUpdateAction;
import jp.drarelor.updater.ui.ExistsPackageFilter;
import jp.drarelor.updater.ui.PackageListDialog;
import jp.drarelor.updater.version.Version;
import jp.drarelor.updater.version.VersionFormatException;

/**
 * TreeEditorのアップデートを管理するサービスです。
 * Updaterプロパティからアップデートサイトを取得し、
 * アップデートの確認などを行います。
 */
public class TreeEditorUpdateService extends AbstractUpdateService {

	private UpdaterProperties props;
	private File appDir;
	private File updateDir;
	private UpdateSiteFetcher fetcher;
	private PackageConfiguration packageConf;
	/**
	 * Caches, per package id, whether that package's disable.properties file existed when last
	 * checked.
	 */
	private HashMap<String, Boolean> disableMap;

	/**
	 * TreeEditorUpdateServiceオブジェクトを構築します。
	 * 
	 * @param props
	 *            Updaterプロパティ
	 * @throws IOException
	 *             アップデートサイトのURLが不正な場合
	 */
	public TreeEditorUpdateService(final UpdaterProperties props,
			final File appDir, final File updateDir) throws IOException {

		if (props == null || appDir == null || updateDir == null) {
			throw new IllegalArgumentException();
		}
		this.props = props;
		this.appDir = appDir;
		this.updateDir = updateDir;
		this.fetcher = null;

		packageConf = PackageConfiguration.getInstance();

		disableMap = new HashMap<String, Boolean>();

		// A malformed main or sub site URL makes the constructor throw, since
		// MalformedURLException is an IOException.
		fetcher = createUpdateSiteFetcher();

	}

	/**
	 * 別スレッドで更新を確認し、更新があればダイアログを表示します。
	 * 
	 * @param frame
	 *            TreeEditorのMainUI
	 */
	public void startFirstCheck(final TreeEditorFrame frame) {

		// The notifier gets the fetcher as it is now; later refreshes do not change what this
		// check uses.
		PackageUpdateNotifier updateNotifier = new PackageUpdateNotifier(fetcher);
		final JFrame ownerFrame = frame;
		updateNotifier.addUpdateNotifierListener(new UpdateNotifierListener() {

			public void packageUpdated(final UpdateNotifierEvent event) {

				// Runs whenever the notifier reports updated packages and shows them in a dialog
				// that offers to install them; an IOException while building the dialog is shown
				// in an error dialog.
				try {
					PackageListDialog packageListDialog = new PackageListDialog(
							ownerFrame, event.getUpdateSite());
					packageListDialog.setTitle("アプリケーションの更新が見つかりました");

					packageListDialog.setPackageFilter(new ExistsPackageFilter());
					packageListDialog.checkPacakge(event.getUpdatedPackageList());
					packageListDialog.setInstallAction(new DefaultUpdateAction(
							packageListDialog));
					packageListDialog.setLocationRelativeTo(ownerFrame);
					packageListDialog.setVisible(true);

				} catch (IOException e) {
					ExceptionDialog.showDialogOnEventDispatchThread(e);
				}
			}
		});
		(new Thread(new UpdateSiteChecker(updateNotifier))).start();
	}

	/**
	 * fetcherを返します。
	 * ここで返したfetcherは後で変更される可能性があります。
	 *
	 * @return fetcher
	 */
	public synchronized UpdateSiteFetcher getFetcher() {
		return this.fetcher;
	}

	/**
	 * Update Siteの一覧を読み込む。
	 * 
	 * @return UpdateSite配列
	 */
	public UpdateSite[] getUpdateSites() throws IOException {

		// The main site always comes first, falling back to the default URL. Disabled sub sites
		// are listed as well, unlike in createUpdateSiteFetcher.
		ArrayList<UpdateSite> sites = new ArrayList<UpdateSite>();
		String mainUpdateSite = props.getMainUpdateSite();
		if (mainUpdateSite == null) {
			mainUpdateSite = TreeEditor.DEFAULT_UPDATE_SITE_URL;
		}

		sites.add(new MainUpdateSite(mainUpdateSite));

		UpdateSiteDesc[] subUrls = props.getSubUpdateSites();
		for (int i = 0; i < subUrls.length; i++) {
			sites.add(new SubUpdateSite(subUrls[i]));
		}

		return sites.toArray(new UpdateSite[0]);
	}

	/**
	 * インストール済みパッケージのリストを返します。 update.xmlファイルからダウンロードしてきたリストではなく、現在の状態を返します。
	 * 
	 * @throws VersionFormatException
	 *             パッケージプロパティの読み込みに失敗した時
	 * @throws IOException
	 *             パッケージプロパティの読み込みに失敗した時
	 */
	public PackageStatus[] getPackages() throws VersionFormatException,
			IOException {

		Collection<Properties> packageProps = packageConf
				.getPackagePropertiesCollection();
		Iterator<Properties> packageIt = packageProps.iterator();
		ArrayList<PackageStatus> statusList = new ArrayList<PackageStatus>();
		while (packageIt.hasNext()) {
			Properties packageProp = packageIt.next();
			// A VersionFormatException from any package's properties ends the whole listing.
			PackageStatusImpl status = new PackageStatusImpl(packageProp);

			// 本体パッケージは一覧に含めない
			if (status.getId().equals(TreeEditor.MAIN_PACKAGE_ID)) {
				continue;
			}

			statusList.add(status);
		}
		return statusList.toArray(new PackageStatus[0]);
	}

	/**
	 * 指定したIDからパッケージを検索して返します。 パッケージが見つからない時はnullを返します。
	 * 
	 * @throws VersionFormatException
	 *             パッケージプロパティの読み込みに失敗した時
	 * @throws IOException
	 *             パッケージプロパティの読み込みに失敗した時
	 */
	public PackageStatus findPackageById(final String id)
			throws VersionFormatException, IOException {
		if (id == null) {
			throw new IllegalArgumentException();
		}
		// Rebuilds the full package list on every call and returns the first entry whose id
		// matches.
		PackageStatus status[] = getPackages();
		for (int i = 0; i < status.length; i++) {
			PackageStatus ps = status[i];
			if (ps.getId().equals(id)) {
				return ps;
			}
		}
		return null;
	}

	/**
	 * ユーザ定義のアップデートサイトを追加します。
	 * 
	 * @throws IOException
	 *             アップデートサイトの追加に失敗した時
	 */
	public void addUpdateSite(final URL url) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException();
		}
		// If save throws, no notification is sent and the fetcher is not rebuilt. removeUpdateSite
		// and setUpdateSiteDisabled behave the same way.
		props.addSubUpdateSite(url);
		props.save();

		notifyUpdateSiteAdded(url);
	}

	/**
	 * ユーザ定義のアップデートサイトを削除します。
	 * 
	 * @throws IOException
	 *             アップデートサイトの削除に失敗した時
	 */
	public void removeUpdateSite(final URL url) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException();
		}
		props.removeSubUpdateSite(url);
		props.save();

		notifyUpdateSiteRemoved(url);
	}

	/**
	 * ユーザ定義のアップデートサイトの無効化を設定します。
	 * 
	 * @throws IOException
	 *             アップデートサイトの設定に失敗した時
	 */
	public void setUpdateSiteDisabled(URL url, boolean disable)
			throws IOException {
		if (url == null) {
			throw new IllegalArgumentException();
		}
		props.setDisabled(url, disable);
		props.save();

		notifyUpdateSiteChanged(url);
	}

	/**
	 * アプリケーション（パッケージ）を削除します。
	 * 
	 * @throws IOException
	 *             アプリケーションの削除に失敗した時
	 */
	public void removeApplication(final String id, final boolean clearSettings)
			throws IOException {
		if (id == null) {
			throw new IllegalArgumentException();
		}
		// Deletes nothing itself; it writes the paths to remove, one per line, into
		// <id>.uninstall-list inside updateDir. The package directory is always listed, and its
		// settings directory only when clearSettings is true.
		File targetDir = new File(appDir, id);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(targetDir.getPath());

		if (clearSettings) {
			String localDirectoryName = ApplicationManager
					.getLocalDirectoryName(id);
			File settingsDir = new File(appDir, localDirectoryName);
			paths.add(settingsDir.getPath());
		}

		OutputStream out = null;
		try {

			File uninstallFile = new File(updateDir, id + ".uninstall-list");
			uninstallFile.getParentFile().mkdirs();
			out = new FileOutputStream(uninstallFile);
			PrintStream pout = new PrintStream(out);
			for (int i = 0; i < paths.size(); i++) {
				pout.println(paths.get(i));
			}
			pout.flush();

		} finally {
			// The stream is passed to TreeNodeDataManager.close in finally, whether or not writing
			// succeeded. Listeners are notified only after the list has been written.
			TreeNodeDataManager.close(out);
			out = null;
		}

		notifyApplicationRemoved(id);
	}

	/**
	 * アプリケーション（パッケージ）の無効化を設定します。
	 * 
	 * @throws IOException
	 *             無効化ファイルの作成に失敗した時
	 */
	public void setApplicationDisabled(String id, boolean disable)
			throws IOException {
		if (id == null) {
			throw new IllegalArgumentException();
		}
		File df = getDisableFile(id);
		// The disabled state lives only in whether the marker file exists; the results of
		// createNewFile and delete are not checked.
		if (disable) {
			df.getParentFile().mkdirs();
			df.createNewFile(); // 親ディレクトリがまず無ければできない
		} else {
			df.delete();
		}

		// Drops the cached entry so that the next isDisabled call checks the file again.
		disableMap.remove(id);

		notifyApplicationChanged(id);
	}

	/**
	 * Each site-change notification first calls the base notification, then rebuilds the fetcher
	 * so that it matches the saved properties.
	 */
	protected void notifyUpdateSiteAdded(URL url) {
		super.notifyUpdateSiteAdded(url);
		refreshFetcher();
	}

	protected void notifyUpdateSiteRemoved(URL url) {
		super.notifyUpdateSiteRemoved(url);
		refreshFetcher();
	}

	protected void notifyUpdateSiteChanged(URL url) {
		super.notifyUpdateSiteChanged(url);
		refreshFetcher();
	}

	/**
	 * Synchronized with getFetcher so that a caller sees either the old or the new fetcher. If
	 * building fails, the old fetcher is kept and the error is shown in a dialog.
	 */
	private synchronized void refreshFetcher() {
		try {
			fetcher = createUpdateSiteFetcher();
		} catch (IOException e) {
			ExceptionDialog.showDialogOnEventDispatchThread(e);
		}
	}

	private UpdateSiteFetcher createUpdateSiteFetcher() throws IOException {
		UpdateSiteFetcher updateSiteFetcher = new UpdateSiteFetcher();

		String mainUpdateSite = props.getMainUpdateSite();
		if (mainUpdateSite == null) {
			mainUpdateSite = TreeEditor.DEFAULT_UPDATE_SITE_URL;
		}
		URL url = new URL(mainUpdateSite);
		// The main site is registered both as a site and as the source of the main package id.
		// After it, only enabled sub sites are added, each logged with its index.
		updateSiteFetcher.addSite(url);
		updateSiteFetcher.setMainPackage(TreeEditor.MAIN_PACKAGE_ID, url
				.toString());
		System.out.println("Main Update Site: " + url);

		String[] subUpdateSites = props.getEnabledSubUpdateSites();

		for (int i = 0; i < subUpdateSites.length; i++) {
			URL subUrl = new URL(subUpdateSites[i]);
			updateSiteFetcher.addSite(subUrl);
			System.out.println("Sub Update Site(#" + i + "): " + subUrl);
		}
		return updateSiteFetcher;
	}

	/**
	 * The main site can be neither removed nor disabled.
	 */
	private class MainUpdateSite implements UpdateSite {

		private URL url;

		public MainUpdateSite(String url) throws MalformedURLException {
			if (url == null) {
				throw new IllegalArgumentException();
			}
			this.url = new URL(url);
		}

		public URL getURL() {
			return url;
		}

		public boolean isRemovable() {
			return false;
		}

		public boolean isDisabled() {
			return false;
		}

		public boolean hasDisabled() {
			return false;
		}
	}

	private class SubUpdateSite implements UpdateSite {

		private URL url;
		private boolean disabled;

		public SubUpdateSite(UpdateSiteDesc desc)
				throws MalformedURLException {
			if (desc == null) {
				throw new IllegalArgumentException();
			}
			this.url = new URL(desc.getURL());
			// The disabled flag is copied once at construction and does not follow later changes
			// to the properties.
			this.disabled = desc.isDisabled();
		}

		public URL getURL() {
			return url;
		}

		public boolean isRemovable() {
			return true;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public boolean hasDisabled() {
			return true;
		}
	}

	private class PackageStatusImpl implements PackageStatus {

		private PackageProperties props;

		public PackageStatusImpl(Properties props) throws VersionFormatException {
			if (props == null) {
				throw new IllegalArgumentException();
			}
			// Copies the raw Properties into PackageProperties; set may throw
			// VersionFormatException.
			this.props = new PackageProperties();
			this.props.set(props);
		}

		public String getName() {
			return props.getName();
		}

		public String getId() {
			return props.getId();
		}

		public Version getVersion() {
			return props.getVersion();
		}

		// 無効化ファイルの有無をキャッシュして返す
		public boolean isDisabled() {

			// On the first call for an id, checks whether the marker file exists and caches true
			// or false; later calls return the cached value until setApplicationDisabled clears
			// it.
			String id = this.getId();
			if (disableMap.containsKey(id)) {
				return disableMap.get(id).booleanValue();
			}

			File df = getDisableFile(id);
			if (df.exists()) {
				disableMap.put(id, new Boolean(true));
				return true;
			}
			disableMap.put(id, new Boolean(false));

			return false;
		}
	}

	private File getDisableFile(String id) {
		if (id == null) {
			throw new IllegalArgumentException();
		}
		// The marker file is disable.properties inside the package's local directory under appDir.
		String name = ApplicationManager.getLocalDirectoryName(id);
		File localDir = new File(appDir, name);

		return new File(localDir, "disable.properties");
	}

	private class UpdateSiteChecker implements Runnable {

		private PackageUpdateNotifier updateNotifier;

		public UpdateSiteChecker(PackageUpdateNotifier updateNotifier) {
			if (updateNotifier == null) {
				throw new IllegalArgumentException();
			}
			this.updateNotifier = updateNotifier;

		}

		public void run() {
			// Any Throwable from the check, errors included, is caught and only its message is
			// printed, so a failed check ends the thread quietly.
			try {
				updateNotifier.checkUpdatedPackage();
			} catch (Throwable t) {
				System.err.println("Update Siteのチェックに失敗しました: "
						+ t.getMessage());
			}

		}
	}
}
