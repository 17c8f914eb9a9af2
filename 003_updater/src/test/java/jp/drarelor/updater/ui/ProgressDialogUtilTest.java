/*
 * Tests installing and updating through the progress dialogs against a local site: downloading,
 * unpacking into the update directory, uninstall lists, the final message and failures. Before
 * each test the update directory is emptied and the plug-ins path is set to "apps". The site
 * offers a main package, a plug-in, a package whose archive is never served, and an id containing
 * "../". Each call runs on the event dispatch thread through a FutureTask, while the test thread
 * closes the message dialog that the call waits on.
 */
package jp.drarelor.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import jp.drarelor.updater.DirectoryConfiguration;
import jp.drarelor.updater.SiteSupport;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.site.UpdateSiteFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProgressDialogUtilTest {
	private SiteSupport sites;
	private UpdateSite site;
	/**
	 * The directory is read from the shared DirectoryConfiguration, and every file check below is
	 * made relative to it.
	 */
	private File updateDir = DirectoryConfiguration.getInstance().getUpdateDir();

	@Before
	public void start() throws Exception {
		// Emptied before and after each test so that files left by another test cannot affect the
		// assertions.
		SiteSupport.delete(updateDir);
		DirectoryConfiguration.getInstance().setPluginsPath("apps");
		sites = new SiteSupport();
		// The main archive has a "lib/" directory entry and two files; the Japanese text checks
		// that UTF-8 survives unpacking.
		sites.files.put("/main.zip", SiteSupport.zip("lib/", "", "lib/x.jar", "jar", "conf/a.txt", "設定"));
		// The plug-in archive holds its own package.properties and startup.js at the archive root.
		sites.files.put("/plug.zip", SiteSupport.zip("package.properties", "package.id=i.plug", "startup.js", "// js"));
		// gone.zip is never put into files, so downloading it gets a 404. "../i.out" reuses
		// plug.zip, but its id leads out of the update directory.
		String url = sites.site("/s.xml", SiteSupport.def("i.main", "Main") + SiteSupport.pkg("i.main", "1.1", "main.zip")
				+ SiteSupport.def("i.plug", "Plug") + SiteSupport.pkg("i.plug", "2.0", "plug.zip")
				+ SiteSupport.def("i.gone", "Gone") + SiteSupport.pkg("i.gone", "1.0", "gone.zip")
				+ SiteSupport.def("../i.out", "Out") + SiteSupport.pkg("../i.out", "1.0", "plug.zip"));
		UpdateSiteFetcher fetcher = new UpdateSiteFetcher();
		fetcher.addSite(url);
		fetcher.setMainPackage("i.main", url);
		site = fetcher.fetch();
	}

	@After
	public void stop() {
		sites.stop();
		SiteSupport.delete(updateDir);
	}

	private List<PackageEntry> entries(String... ids) {
		// Takes the first, newest entry for each id; each id here has a single version.
		List<PackageEntry> list = new ArrayList<PackageEntry>();
		for (String id : ids) {
			list.add(site.getPackageSet(id).first());
		}
		return list;
	}

	/** Runs on the EDT, closes the message dialog with that title, and returns its message and the call's result. */
	private static String run(Callable<Boolean> call, String title) throws Exception {
		// The task is queued on the event dispatch thread while this thread blocks in
		// closeMessage. Closing the dialog lets the call finish, and its result is read within 20
		// seconds, giving for example "インストール失敗 -> false".
		FutureTask<Boolean> task = new FutureTask<Boolean>(call);
		SwingUtilities.invokeLater(task);
		String message = SiteSupport.closeMessage(title);
		return message + " -> " + task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * The list dialog's install action downloads and unpacks the checked packages: the plug-in
	 * under apps/<id>, the main package into update/ itself, each with its uninstall list.
	 */
	@Test
	public void installsCheckedPackages() throws Exception {
		// A one-element array lets the anonymous Runnable hand the dialog out to the test.
		final PackageListDialog[] dialog = new PackageListDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0] = new PackageListDialog((Frame) null, site);
				dialog[0].checkPacakge(entries("i.plug", "i.main"));
			}
		});
		String result = run(new Callable<Boolean>() {
			public Boolean call() {
				// The install action is called directly and blocks until the completion message is
				// closed; the two entries are still checked afterwards.
				dialog[0].getInstallAction().actionPerformed(null);
				return dialog[0].getSelectedPackageEntryList().size() == 2;
			}
		}, "インストール準備完了");
		dialog[0].dispose();
		assertTrue(result, result.startsWith("インストールの準備ができました。"));
		// The plug-in is unpacked under update/apps/i.plug and the main package straight into
		// update/. Each id gets an uninstall list: the plug-in's lists its directory and the main
		// package's is empty.
		assertEquals("// js", SiteSupport.read(new File(updateDir, "apps/i.plug/startup.js")));
		assertEquals("package.id=i.plug", SiteSupport.read(new File(updateDir, "apps/i.plug/package.properties")));
		assertEquals("jar", SiteSupport.read(new File(updateDir, "lib/x.jar")));
		assertEquals("設定", SiteSupport.read(new File(updateDir, "conf/a.txt")));
		assertEquals("apps/i.plug\n", SiteSupport.read(new File(updateDir, "i.plug.uninstall-list")));
		assertEquals("", SiteSupport.read(new File(updateDir, "i.main.uninstall-list")));
	}

	/** A failed download ends with its message and false; an id leading out of update/ is refused. */
	@Test
	public void failuresEndFalse() throws Exception {
		String result = run(new Callable<Boolean>() {
			public Boolean call() {
				return ProgressDialogUtil.updatePackages((Frame) null, site, entries("i.gone"));
			}
		}, "エラー");
		// The error message names the failed URL, the call returns false, and no uninstall list is
		// written for the failed package.
		assertTrue(result, result.matches("ダウンロード失敗：.*/gone\\.zip.* -> false"));
		assertFalse(new File(updateDir, "i.gone.uninstall-list").exists());

		result = run(new Callable<Boolean>() {
			public Boolean call() {
				// Because "../i.out" is in the list the whole install is refused: no list is
				// written outside update/, and even the valid i.plug leaves no apps directory.
				return ProgressDialogUtil.installPackages((Frame) null, site, entries("i.plug", "../i.out"));
			}
		}, "エラー");
		assertEquals("インストール失敗 -> false", result);
		assertFalse(new File("i.out.uninstall-list").exists());
		assertFalse(new File(updateDir, "apps").exists());
	}

	/** startAndWait returns once start has, without a dialog: an empty list starts no worker. */
	@Test
	public void startAndWaitReturnsAtOnceForAnEmptyList() throws Exception {
		final PackageInstallerDialog[] dialog = new PackageInstallerDialog[1];
		// Runs on the event dispatch thread like the other calls; if startAndWait blocked, the
		// 10-second get below would time out.
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				dialog[0] = new PackageInstallerDialog((Frame) null);
				return dialog[0].startAndWait(site, new ArrayList<PackageEntry>());
			}
		});
		SwingUtilities.invokeLater(task);
		try {
			assertTrue(task.get(10, TimeUnit.SECONDS));
		} finally {
			// Disposed on the event dispatch thread even when the assertion fails.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog[0].dispose();
				}
			});
		}
	}
}
