/*
 * Tests that UpdateSiteFetcher merges several locally served update-site documents into one
 * UpdateSite and rejects malformed ones with SAXException. Each test gets a new server that is
 * started before it and stopped after it.
 */
package jp.drarelor.updater.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import jp.drarelor.updater.SiteSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

public class UpdateSiteFetcherTest {
	private SiteSupport sites;

	@Before
	public void start() throws Exception {
		sites = new SiteSupport();
	}

	@After
	public void stop() {
		sites.stop();
	}

	/**
	 * Lists "version archiveURL" for an id in the order of its package set, which the assertions
	 * expect to be newest first.
	 */
	private static List<String> versions(UpdateSite site, String id) {
		List<String> list = new ArrayList<String>();
		for (PackageEntry entry : site.getPackageSet(id)) {
			list.add(entry.getVersion().getStringRepresentation() + " " + entry.getArchiveURL());
		}
		return list;
	}

	/** Two sites read into one UpdateSite: entries newest first per id, main flag, archive URLs. */
	@Test
	public void fetchMergesSites() throws Exception {
		// The main site defines m with two versions, one of them with a description, and p with an
		// archive given as a path from the host root.
		String main = sites.site("/main/update-site.xml",
				"<package-def id=\"m\" label=\"Main\"><description>本体</description></package-def>"
				+ "<package id=\"m\" version=\"1.2\" archive=\"m-1.2.zip\"><description>旧版</description></package>"
				+ "<package id=\"m\" version=\"1.10\" archive=\"pkg/m-1.10.zip\"/>"
				+ "<package-def id=\"p\" label=\"Plug\"/>" + "<package id=\"p\" version=\"2.0\" archive=\"/other/p.zip\"/>");
		// The second site adds a newer p with a full URL but no p definition, and a definition q
		// with no packages.
		String sub = sites.site("/sub/update-site.xml",
				"<package id=\"p\" version=\"2.5\" archive=\"http://127.0.0.1:1/p.zip\"/>" + "<package-def id=\"q\" label=\"Q\"/>");
		UpdateSiteFetcher fetcher = new UpdateSiteFetcher();
		fetcher.addSite(main);
		fetcher.addSite(sub);
		fetcher.setMainPackage("m", main);
		UpdateSite site = fetcher.fetch();

		String b = sites.base;
		assertEquals(4, site.getPackageList().size());
		// The relative name "pkg/m-1.10.zip" resolves against the site's directory "/main/",
		// "/other/p.zip" resolves against the host, and a full URL stays as it is. Versions sort
		// numerically, so 1.10 comes before 1.2.
		assertEquals("[1.10 " + b + "/main/pkg/m-1.10.zip, 1.2 " + b + "/main/m-1.2.zip]", versions(site, "m").toString());
		assertEquals("[2.5 http://127.0.0.1:1/p.zip, 2.0 " + b + "/other/p.zip]", versions(site, "p").toString());
		// getFilename gives the last path segment of the resolved archive URL.
		assertEquals("m-1.10.zip", site.getPackageSet("m").first().getFilename());
		assertEquals("旧版", site.getPackageSet("m").last().getDescription());
		// getSiteURL returns the document the entry came from, here the second site.
		assertEquals(sub, site.getPackageSet("p").first().getSiteURL());

		// There are three definitions (m, p, q), and only m is the main package, as named with its
		// site by setMainPackage.
		assertEquals(3, site.getPacakgeDefList().size());
		assertTrue(site.getPackageDef("m").isMainPackage());
		assertEquals("本体", site.getPackageDef("m").getDescription());
		assertFalse(site.getPackageDef("p").isMainPackage());
		assertEquals("Q", site.getPackageDef("q").getLabel());
	}

	/** A site that is not XML, lacks an attribute, has a bad version or an unknown element. */
	@Test
	public void malformedSiteFails() throws Exception {
		// In order: an unclosed element, a missing version, a non-numeric version, a package-def
		// without a label, and an unknown element.
		String[] bodies = {"<package id=\"a\" version=\"1.0\">", "<package id=\"a\"/>",
				"<package id=\"a\" version=\"1.x\"/>", "<package-def id=\"a\"/>", "<other/>"};
		for (String body : bodies) {
			// Each body gets a new fetcher and overwrites the same path, so each document is
			// fetched on its own.
			UpdateSiteFetcher fetcher = new UpdateSiteFetcher();
			fetcher.addSite(sites.site("/bad.xml", body));
			try {
				fetcher.fetch();
				fail(body);
			} catch (SAXException expected) {
			}
		}
	}
}
