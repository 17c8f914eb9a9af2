/*
 * Drives a PackageListDialog on the event dispatch thread against a fetched site. Filters decide
 * which packages are listed, a package can be checked by code, by Space or by a click, and the
 * install button's enabled state follows what is checked. The tree and the install button are
 * found by walking the component hierarchy once the dialog is shown.
 */
package jp.drarelor.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import jp.drarelor.updater.PackageConfiguration;
import jp.drarelor.updater.SiteSupport;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.site.UpdateSiteFetcher;
import jp.drarelor.updater.ui.internal.PackageTree;
import jp.drarelor.updater.ui.internal.PackageTreeModel;

import org.junit.Test;

public class PackageListDialogTest {
	private PackageListDialog dialog;
	private JTree tree;
	private JButton installButton;

	/**
	 * A PackageTree is matched before the general Container branch, so the search never goes into
	 * it. The install button is recognised by its Action being the dialog's install action, not by
	 * its text.
	 */
	private void find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof PackageTree) {
				tree = (JTree) c;
			} else if (c instanceof JButton && ((JButton) c).getAction() == dialog.getInstallAction()) {
				installButton = (JButton) c;
			} else if (c instanceof Container) {
				find((Container) c);
			}
		}
	}

	/** The tree's rows as "label/version" for each package node, in order. */
	private List<String> rows() {
		// Root children are package definitions and their children are entries; the string forms
		// give, for example, "Alpha/1.1".
		TreeModel model = tree.getModel();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
			Object def = model.getChild(model.getRoot(), i);
			for (int j = 0; j < model.getChildCount(def); j++) {
				rows.add(def + "/" + model.getChild(def, j));
			}
		}
		return rows;
	}

	/**
	 * The filters choose the offered packages; checkPacakge checks and reveals; install is enabled
	 * only while something is checked; Space and a click on the checkbox toggle.
	 */
	@Test
	public void listsChecksAndToggles() throws Exception {
		// Registers d.a as installed with only an id. ExistsPackageFilter should then list d.a,
		// and NewPackageFilter should list d.b.
		Properties installed = new Properties();
		installed.setProperty("package.id", "d.a");
		PackageConfiguration.getInstance().addPackageProperties(Arrays.asList(installed));
		SiteSupport sites = new SiteSupport();
		UpdateSiteFetcher fetcher = new UpdateSiteFetcher();
		// d.a's versions are given as 1.0 and then 1.1; the rows below expect newest first.
		fetcher.addSite(sites.site("/s.xml", SiteSupport.def("d.a", "Alpha") + SiteSupport.pkg("d.a", "1.0", "a.zip")
				+ SiteSupport.pkg("d.a", "1.1", "a1.zip") + SiteSupport.def("d.b", "Beta") + SiteSupport.pkg("d.b", "1.0", "b.zip")));
		final UpdateSite site = fetcher.fetch();
		// The fetched site is held in memory and nothing is downloaded, so the server can stop
		// here.
		sites.stop();

		// An assertion error thrown inside run comes out of invokeAndWait wrapped in
		// InvocationTargetException, which fails the test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					dialog = new PackageListDialog((Frame) null, site);
					dialog.setPackageFilter(new ExistsPackageFilter());
					dialog.setVisible(true);
					find(dialog.getContentPane());
					// Only the installed Alpha is listed, newest first; nothing is checked yet, so
					// install is disabled.
					assertEquals("[Alpha/1.1, Alpha/1.0]", rows().toString());
					assertFalse(installButton.isEnabled());

					PackageEntry newest = site.getPackageSet("d.a").first();
					// Checks the newest entry and expands the tree so that its row is visible.
					dialog.checkPacakge(Arrays.asList(newest));
					assertEquals(Arrays.asList(newest), dialog.getSelectedPackageEntryList());
					TreePath path = new TreePath(((PackageTreeModel) tree.getModel()).getPathToRoot(
							((PackageTreeModel) tree.getModel()).getPackageNode(newest)));
					assertTrue(tree.isVisible(path));
					assertTrue(installButton.isEnabled());

					tree.setSelectionPath(path);
					// A Space key release on the selected row unchecks it, which leaves the
					// selection empty.
					tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
					assertTrue(dialog.getSelectedPackageEntryList().isEmpty());
					assertFalse(installButton.isEnabled());

					// The point is 5 pixels in from the row's left edge and halfway down it; a
					// press and a release there toggle the entry back to checked.
					Rectangle r = tree.getPathBounds(path);
					int x = r.x + 5, y = r.y + r.height / 2;
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
					assertEquals(Arrays.asList(newest), dialog.getSelectedPackageEntryList());
					assertTrue(installButton.isEnabled());

					// After switching to the new-package filter only Beta is listed, and install
					// is disabled again.
					dialog.setPackageFilter(new NewPackageFilter());
					assertEquals("[Beta/1.0]", rows().toString());
					assertFalse(installButton.isEnabled());
				} catch (java.io.IOException e) {
					// Runnable.run cannot throw the checked IOException, so it is rethrown
					// unchecked.
					throw new RuntimeException(e);
				} finally {
					// Disposed in finally so that a failed assertion does not leave the window
					// open.
					dialog.dispose();
				}
			}
		});
	}
}
