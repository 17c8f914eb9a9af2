/*
 * Tests that installed apps read from disk are compared with a locally served update site, and
 * that only packages both installed and offered at a higher version are reported. It writes app
 * directories and registers their properties with PackageConfiguration. It then runs the
 * notifier's asynchronous check and its direct lookup. A latch waits for the listener. The
 * listener collects its findings in a synchronized list because it runs on a different thread from
 * the test.
 */
package jp.drarelor.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import jp.drarelor.updater.event.UpdateNotifierEvent;
import jp.drarelor.updater.event.UpdateNotifierListener;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSiteFetcher;

import org.junit.After;
import org.junit.Test;

public class PackageUpdateNotifierTest {
	private SiteSupport sites;

	@After
	public void stop() {
		sites.stop();
	}

	/** An app directory as the editor's apps/ holds it. */
	static void app(File appDir, String dirName, String properties) throws Exception {
		File dir = new File(appDir, dirName);
		dir.mkdirs();
		FileOutputStream os = new FileOutputStream(new File(dir, "package.properties"));
		os.write(properties.getBytes(StandardCharsets.UTF_8));
		os.close();
		os = new FileOutputStream(new File(dir, "startup.js"));
		os.write("// 起動".getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	/**
	 * Renders entries as "id version" in list order, e.g. "[n.a 1.10]", so a whole result can be
	 * compared as one string.
	 */
	private static String describe(List<PackageEntry> list) {
		List<String> text = new ArrayList<String>();
		for (PackageEntry entry : list) {
			text.add(entry.getId() + " " + entry.getVersion().getStringRepresentation());
		}
		return text.toString();
	}

	/**
	 * Installed apps are read from their directories (UTF-8, baseUrl); only an installed package
	 * offered at a higher version is reported (one defined but not offered is skipped), and
	 * listeners hear of it on the EDT.
	 */
	@Test
	public void reportsNewerInstalledPackages() throws Exception {
		File appDir = new File("notifier-apps");
		// Clears files left from earlier runs so that only the directories created below exist.
		SiteSupport.delete(appDir);
		app(appDir, "a", "package.id=n.a\npackage.name=エー\npackage.version=1.9\n");
		app(appDir, "b", "package.id=n.b\npackage.version=2.0\n");
		app(appDir, "d", "package.id=n.d\npackage.version=1.0\n");
		// A directory without package.properties; the expected count of 3 shows that it is
		// skipped.
		new File(appDir, "empty").mkdirs();
		List<java.util.Properties> found = PackageConfiguration.findPackagePropertiesFromFiles(appDir);
		assertEquals(3, found.size());
		PackageConfiguration.getInstance().addPackageProperties(found);
		PackageProperties a = new PackageProperties(PackageConfiguration.getInstance().getPackageProperties("n.a"));
		assertEquals("エー", a.getPackageName());
		// The Japanese name and the startup.js text check that UTF-8 is used both for the
		// properties and for the resource text.
		assertEquals("// 起動", a.getResourceTextFile("startup.js"));

		sites = new SiteSupport();
		UpdateSiteFetcher fetcher = new UpdateSiteFetcher();
		// Installed n.a 1.9 is offered at 1.10 and 1.5, installed n.b 2.0 only at 2.0, n.c is
		// offered but not installed, and n.d is defined with no package. Since 1.10 is numerically
		// above 1.9, only n.a 1.10 qualifies.
		fetcher.addSite(sites.site("/s.xml", SiteSupport.def("n.a", "A") + SiteSupport.pkg("n.a", "1.10", "a.zip")
				+ SiteSupport.pkg("n.a", "1.5", "a0.zip") + SiteSupport.def("n.b", "B") + SiteSupport.pkg("n.b", "2.0", "b.zip")
				+ SiteSupport.def("n.c", "C") + SiteSupport.pkg("n.c", "3.0", "c.zip") + SiteSupport.def("n.d", "D")));
		PackageUpdateNotifier notifier = new PackageUpdateNotifier(fetcher);
		// Counted down once by the listener; the await below gives up after 10 seconds and the
		// assertTrue fails.
		final CountDownLatch latch = new CountDownLatch(1);
		final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
		notifier.addUpdateNotifierListener(new UpdateNotifierListener() {
			public void packageUpdated(UpdateNotifierEvent event) {
				// Records whether the callback runs on the event dispatch thread; true is
				// expected.
				heard.add(SwingUtilities.isEventDispatchThread());
				heard.add(describe(event.getUpdatedPackageList()));
				// The event carries the whole fetched site, so the definition of n.c is still
				// reachable even though n.c is not installed.
				heard.add(event.getUpdateSite().getPackageDef("n.c").getLabel());
				latch.countDown();
			}
		});
		notifier.checkUpdatedPackage();
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals("[true, [n.a 1.10], C]", heard.toString());

		// findUpdatedPackages gives the same result synchronously, without going through
		// listeners.
		PackageUpdateNotifier.PackageList list = notifier.findUpdatedPackages();
		assertEquals("[n.a 1.10]", describe(list.getPackageList()));
	}
}
