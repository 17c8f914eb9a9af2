/*
 * Builds a throwaway editor layout in the working directory (apps/, update/, site/ and
 * updater.properties), creates a TreeEditorUpdateService over it and shows an UpdaterDialog, then
 * drives the dialog's tree and buttons and checks the files, properties and fetch results that
 * follow. setUp calls tearDown first, registers the installed packages in the shared
 * PackageConfiguration and sets the plugins path before the service and dialog are built. All
 * Swing access goes through onEdt, which blocks until the EDT has run the call and rethrows its
 * failure. Clicks that may open a modal dialog go through press or invokeLater instead, and the
 * test thread then finds that dialog with waitForWindow, which polls through waitFor for up to ten
 * seconds.
 */
package jp.drarelor.treeeditor.plugin.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import jp.drarelor.treeeditor.ApplicationManager;
import jp.drarelor.treeeditor.TreeEditor;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.TreeEditorUpdateService;
import jp.drarelor.treeeditor.js.JSStartup;
import jp.drarelor.treeeditor.updater.UpdaterProperties;
import jp.drarelor.updater.DirectoryConfiguration;
import jp.drarelor.updater.PackageConfiguration;
import jp.drarelor.updater.PendingChanges;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.ui.PackageListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The updater plug-in's dialog over a real TreeEditorUpdateService, in the working directory
 * layout of the editor (apps/, update/, updater.properties); update sites are file: URLs.
 */
public class UpdaterDialogTest {

	/**
	 * Relative paths, so they resolve against the working directory; UPDATE is the same "update"
	 * directory that DirectoryConfiguration reports as its update directory.
	 */
	private static final File APPS = new File("apps");
	private static final File UPDATE = new File("update");
	private static final File PROPS = new File("updater.properties");
	private static final String SAMPLE = "sample.app";

	static {
		// MouseEvent's class initialisation takes the toolkit lock: do it here, not on the EDT
		// while the toolkit thread may be dispatching.
		MouseEvent.getMouseModifiersText(0);
	}

	/**
	 * Absolute file: URIs of the two site files; the tree rows and the saved sub-site list are
	 * compared against these exact strings.
	 */
	private String mainUrl;
	private String subUrl;
	private TreeEditorUpdateService service;
	private UpdaterDialog dialog;
	private JTree tree;

	@Before
	public void setUp() throws Exception {
		// Clears windows and files left behind by an aborted run, so every test starts from the
		// same layout.
		tearDown();
		String updater = PackageStatusNode.APP_ID;
		write("apps/" + updater + "/package.properties", pkg(updater, "アップデート管理", "1.0.0"));
		// Copies the plug-in's real start script from the source tree, relative to the working
		// directory; the last test depends on this script adding the menu item that opens the
		// dialog.
		Files.copy(new File("../../src/main/app/startup.js").toPath(), new File("apps/" + updater + "/startup.js").toPath());
		write("apps/sample.app/package.properties", pkg(SAMPLE, "Sample", "1.2.0"));
		// A settings directory for sample.app; the remove test expects it to be deleted together
		// with the app.
		write("apps/.local.sample.app/settings.txt", "s");
		mainUrl = new File("site/main.xml").getAbsoluteFile().toURI().toString();
		subUrl = new File("site/sub.xml").getAbsoluteFile().toURI().toString();
		// The main site offers the updater at 9.0.0, sample.app at 2.0.0 against the installed
		// 1.2.0, and new.app; only new.app.zip is written below, so new.app is the only archive
		// that exists.
		write("site/main.xml", site(new String[] {updater, "9.0.0", SAMPLE, "2.0.0", "new.app", "1.0.0"}));
		write("site/sub.xml", site(new String[] {"sub.app", "1.0.0"}));
		// new.app's start script sets the system property new.app.started to whether the script
		// sees a non-null frame, which the last test waits for.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("site/new.app.zip"));
		zip.putNextEntry(new ZipEntry("package.properties"));
		zip.write(pkg("new.app", "New", "1.0.0").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("startup.js"));
		zip.write("java.lang.System.setProperty('new.app.started', String(frame != null));".getBytes("UTF-8"));
		zip.close();
		// The main site goes under site.main and the one sub site under site.sub.0.
		write(PROPS.getPath(), "site.main=" + mainUrl + "\nsite.sub.0=" + subUrl + "\n");

		// The shared registry is not cleared between tests; ids registered again simply replace
		// their earlier properties.
		PackageConfiguration.getInstance().addPackageProperties(PackageConfiguration.findPackagePropertiesFromFiles(APPS));
		// Expanded packages land under this path inside update/, which is why the install test
		// looks for update/apps/new.app.
		DirectoryConfiguration.getInstance().setPluginsPath(APPS.getPath());
		service = new TreeEditorUpdateService(new UpdaterProperties(PROPS), APPS, UPDATE);
		// Created and shown on the EDT; because onEdt waits for it, the dialog's tree already
		// exists when find runs.
		dialog = onEdt(new Callable<UpdaterDialog>() {
			public UpdaterDialog call() {
				UpdaterDialog d = new UpdaterDialog(null, service);
				d.setVisible(true);
				return d;
			}
		});
		tree = find(dialog, JTree.class);
	}

	@After
	public void tearDown() throws Exception {
		// Disposes dialogs left over from failed tests as well, so waitForWindow and countShowing
		// cannot pick up a stale window.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		// delete tolerates paths that do not exist, so this also works when it is called from
		// setUp before anything has been written.
		for (String path : new String[] {"apps", "update", "site", PROPS.getPath()}) {
			delete(new File(path));
		}
	}

	@Test
	public void treeShowsSitesAndApplicationsWithCheckboxesWhereAllowed() throws Exception {
		// Expected order: the sites header, the main site prefixed "(Main) ", the sub site, the
		// applications header, then each app followed by its name and version rows; only the first
		// ten rows are compared.
		assertEquals(Arrays.asList("Update Site", "(Main) " + mainUrl, subUrl, "アプリケーション",
				PackageStatusNode.APP_ID, "Name: アップデート管理", "Version: 1.0.0",
				SAMPLE, "Name: Sample", "Version: 1.2.0"), rows().subList(0, 10));
		// Only the sub site at row 2 and sample.app at row 7 render as checkboxes; the main site
		// and the updater row have none.
		assertEquals(Arrays.asList(null, null, true, null, null, null, null, true, null, null), checks().subList(0, 10));
		// Neither the main site nor the plug-in itself can be removed.
		assertFalse(select(1).isEnabled());
		// select returns the remove button, so its enabled state is read right after the row is
		// selected.
		assertFalse(select(4).isEnabled());
		assertTrue(select(2).isEnabled());
	}

	@Test
	public void uncheckingASubSiteDisablesItForTheFetcherAndCheckingEnablesIt() throws Exception {
		// A fresh UpdaterProperties is read from disk after each click, which proves that the
		// toggle is saved to the file rather than only kept in memory.
		assertNotNull(service.getFetcher().fetch().getPackageSet("sub.app"));
		click(2);
		assertEquals(0, new UpdaterProperties(PROPS).getEnabledSubUpdateSites().length);
		assertNull(service.getFetcher().fetch().getPackageSet("sub.app"));
		assertEquals(false, checks().get(2));
		click(2);
		assertEquals(subUrl, new UpdaterProperties(PROPS).getEnabledSubUpdateSites()[0]);
		assertNotNull(service.getFetcher().fetch().getPackageSet("sub.app"));
	}

	@Test
	public void uncheckingAnApplicationWritesItsDisableFileAndPrepareAppsSkipsIt() throws Exception {
		assertTrue(startupDirs().contains(SAMPLE));
		// Row 7 is sample.app; unchecking it must write disable.properties into its settings
		// directory so that prepareApps returns only the updater plug-in.
		click(7);
		assertTrue(new File("apps/.local.sample.app/disable.properties").isFile());
		assertEquals(Arrays.asList(PackageStatusNode.APP_ID), startupDirs());
		assertEquals(false, checks().get(7));
	}

	@Test
	public void addSiteRefusesEmptyAndMalformedUrlsThenSavesAndRemoveDeletesIt() throws Exception {
		press("サイトの追加...");
		final NewUpdateSiteDialog add = waitForWindow(NewUpdateSiteDialog.class);
		final JTextField field = find(add, JTextField.class);
		// For each of the three texts, the second JLabel holds the validation message and OK's
		// state is recorded: an empty text and "no url" get their own messages with OK disabled,
		// while a valid URL clears the message and enables OK, which is then clicked.
		assertEquals(Arrays.asList("URLが入力されていません。", "false", "URL形式が不正です。", "false", "", "true"),
				onEdt(new Callable<List<String>>() {
					public List<String> call() {
						List<String> states = new ArrayList<String>();
						for (String text : new String[] {"", "no url", "http://127.0.0.1:1/extra.xml"}) {
							field.setText(text);
							states.add(find(add, JLabel.class, 1).getText());
							states.add(String.valueOf(button(add, "OK").isEnabled()));
						}
						button(add, "OK").doClick();
						return states;
					}
				}));
		// Saving happens after OK, so the test polls until the file lists two sub sites.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new UpdaterProperties(PROPS).getSubUpdateSites().length == 2;
			}
		});
		// The new site is shown after the existing sub site, at row 3.
		assertEquals("http://127.0.0.1:1/extra.xml", onEdt(rowsCall()).get(3));
		select(3);
		// After removal, only the original sub site remains in the saved file.
		button(dialog, "削除").doClick();
		assertEquals(subUrl, new UpdaterProperties(PROPS).getSubUpdateSites()[0].getURL());
		assertEquals(1, new UpdaterProperties(PROPS).getSubUpdateSites().length);
	}

	@Test
	public void removingAnApplicationWithItsSettingsTakesEffectAtTheNextStart() throws Exception {
		select(7);
		press("削除");
		// Confirms the removal prompt; the app is only scheduled for removal through an uninstall
		// list in update/, and its directory stays until the next start.
		answer(JOptionPane.YES_OPTION);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File("update/sample.app.uninstall-list").isFile();
			}
		});
		assertTrue(new File("apps/sample.app").isDirectory());
		// Simulates the next start: PendingChanges deletes the listed paths, which remove both the
		// app and its settings directory but leave the updater.
		PendingChanges.apply(UPDATE);
		assertFalse(new File("apps/sample.app").exists());
		assertFalse(new File("apps/.local.sample.app").exists());
		assertTrue(new File("apps/" + PackageStatusNode.APP_ID).isDirectory());
	}

	@Test
	public void installNewListsOnlyNewPackagesAndInstallsAtTheNextStart() throws Exception {
		press("新規インストール...");
		final PackageListDialog list = waitForWindow(PackageListDialog.class);
		final JTree packages = find(list, JTree.class);
		// The root's children are the package definition labels, which site() sets equal to the
		// ids; the installed updater and sample.app are not offered, only new.app and sub.app.
		assertEquals(Arrays.asList("new.app", "sub.app"), onEdt(new Callable<List<String>>() {
			public List<String> call() {
				List<String> ids = new ArrayList<String>();
				Object root = packages.getModel().getRoot();
				for (int i = 0; i < packages.getModel().getChildCount(root); i++) {
					ids.add(((javax.swing.tree.TreeNode) packages.getModel().getChild(root, i)).toString());
				}
				return ids;
			}
		}));
		// Runs on the EDT with invokeLater because the install action opens an option pane, which
		// answer then dismisses from the test thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PackageEntry entry = list.getUpdateSite().getPackageSet("new.app").first();
				list.checkPacakge(Arrays.asList(entry));
				list.getInstallAction().actionPerformed(new ActionEvent(list, 0, ""));
			}
		});
		answer(JOptionPane.OK_OPTION);
		// The archive is expanded into the update directory under the plugins path, not into
		// apps/.
		assertTrue(new File("update/apps/new.app/startup.js").isFile());

		// The next start: pending changes, registration, a window with the apps' start scripts.
		PendingChanges.apply(UPDATE);
		assertTrue(new File("apps/new.app/startup.js").isFile());
		// Registers new.app's properties, now in apps/, before the frame starts the apps' scripts.
		PackageConfiguration.getInstance().addPackageProperties(PackageConfiguration.findPackagePropertiesFromFiles(APPS));
		final TreeEditorFrame frame = onEdt(new Callable<TreeEditorFrame>() {
			public TreeEditorFrame call() {
				TreeEditorFrame f = TreeEditor.createNewFrame(service);
				f.start(null, null, null, null);
				return f;
			}
		});
		// Becomes "true" only after new.app's start script ran with a frame available.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "true".equals(System.getProperty("new.app.started"));
			}
		});
		// The plug-in's own startup.js added its menu item, which opens this dialog.
		onEdt(new Callable<Object>() {
			public Object call() {
				// Takes the last menu of the bar and clicks its first item.
				JMenu menu = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
				menu.getItem(0).doClick();
				return null;
			}
		});
		// Two dialogs: the one shown in setUp and the one just opened from the menu.
		assertEquals(2, countShowing(UpdaterDialog.class));
	}

	// ---- helpers

	private static String pkg(String id, String name, String version) {
		// package.properties text with the id, name and version keys.
		return "package.id=" + id + "\npackage.name=" + name + "\npackage.version=" + version + "\n";
	}

	/**
	 * Takes flat id, version pairs, e.g. {"sub.app", "1.0.0"} gives a package-def with id and
	 * label sub.app and a package at version 1.0.0 whose archive "sub.app.zip" is relative to the
	 * site file.
	 */
	private static String site(String[] idVersions) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update-site>");
		for (int i = 0; i < idVersions.length; i += 2) {
			// The label is set to the id, so the install list can be checked by id.
			sb.append("<package-def id=\"").append(idVersions[i]).append("\" label=\"").append(idVersions[i]).append("\"/>");
			sb.append("<package id=\"").append(idVersions[i]).append("\" version=\"").append(idVersions[i + 1])
					.append("\" archive=\"").append(idVersions[i]).append(".zip\"/>");
		}
		return sb.append("</update-site>").toString();
	}

	/**
	 * Counts only the rows the tree currently shows, so collapsed children are absent.
	 */
	private Callable<List<String>> rowsCall() {
		return new Callable<List<String>>() {
			public List<String> call() {
				List<String> rows = new ArrayList<String>();
				for (int i = 0; i < tree.getRowCount(); i++) {
					rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
				}
				return rows;
			}
		};
	}

	private List<String> rows() throws Exception {
		return onEdt(rowsCall());
	}

	/** Per row: null without a checkbox, else whether it is checked. */
	private List<Boolean> checks() throws Exception {
		return onEdt(new Callable<List<Boolean>>() {
			public List<Boolean> call() {
				List<Boolean> checks = new ArrayList<Boolean>();
				for (int i = 0; i < tree.getRowCount(); i++) {
					// Asks the tree's renderer for each row's component without selection or
					// focus, then reads the checkbox state from it instead of from the model.
					Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree,
							tree.getPathForRow(i).getLastPathComponent(), false, true, false, i, false);
					checks.add(c instanceof JCheckBox ? Boolean.valueOf(((JCheckBox) c).isSelected()) : null);
				}
				return checks;
			}
		});
	}

	/** Selects a row; returns the remove button. */
	private AbstractButton select(final int row) throws Exception {
		return onEdt(new Callable<AbstractButton>() {
			public AbstractButton call() {
				tree.setSelectionRow(row);
				return button(dialog, "削除");
			}
		});
	}

	/** Presses the row's checkbox with the mouse. */
	private void click(final int row) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				Rectangle r = tree.getPathBounds(tree.getPathForRow(row));
				// A press 4 pixels in from the left of the row bounds at half its height; for
				// bounds at y=40 with height 20, that is y=50.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 4, r.y + r.height / 2, 1, false));
				return null;
			}
		});
	}

	/**
	 * Posts the click without waiting, so the test thread keeps going if the click opens a modal
	 * dialog; callers then look for that dialog with waitForWindow.
	 */
	private void press(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button(dialog, text).doClick();
			}
		});
	}

	/** Answers the option pane that shows up. */
	private void answer(int option) throws Exception {
		// Waits for any showing JDialog that contains a JOptionPane; setting the pane's value is
		// what its own buttons do, and it ends the dialog built for the pane.
		final JOptionPane pane = find(waitForWindow(javax.swing.JDialog.class, JOptionPane.class), JOptionPane.class);
		final Integer value = Integer.valueOf(option);
		onEdt(new Callable<Object>() {
			public Object call() {
				pane.setValue(value);
				return null;
			}
		});
	}

	private List<String> startupDirs() {
		List<String> dirs = new ArrayList<String>();
		// A new ApplicationManager is created on each call, so the result reflects the disable
		// files currently on disk.
		for (JSStartup s : new ApplicationManager(service, APPS).prepareApps()) {
			dirs.add(s.getDirectory().getName());
		}
		return dirs;
	}

	private static int countShowing(Class<?> type) {
		int n = 0;
		for (Window w : Window.getWindows()) {
			// Only showing windows count, so windows already disposed are left out.
			n += (type.isInstance(w) && w.isShowing()) ? 1 : 0;
		}
		return n;
	}

	private static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		return waitForWindow(type, null);
	}

	/**
	 * holding == null accepts any showing window of the type; the match is collected in found
	 * because the condition itself can only return a Boolean.
	 */
	private static <T extends Window> T waitForWindow(final Class<T> type, final Class<? extends Component> holding) throws Exception {
		final List<T> found = new ArrayList<T>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (type.isInstance(w) && w.isShowing() && (holding == null || find((Container) w, holding) != null)) {
						found.add(type.cast(w));
						return true;
					}
				}
				return false;
			}
		});
		return found.get(0);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds from the first check; the condition is polled every 20 ms
		// and fails with "timed out" once the deadline has passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		// A FutureTask keeps any exception thrown on the EDT and get rethrows it wrapped in
		// ExecutionException, so assertions inside the call fail the test.
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * The first button in depth-first order whose text matches exactly, or null if there is none.
	 */
	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : findAll(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	private static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, 0);
	}

	private static <T extends Component> T find(Container c, Class<T> type, int index) {
		List<T> all = findAll(c, type);
		// An index past the end gives null instead of an exception.
		return all.size() > index ? all.get(index) : null;
	}

	/**
	 * Depth-first, with each component listed before its own descendants; windows owned by c are
	 * not searched.
	 */
	private static <T extends Component> List<T> findAll(Container c, Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				all.add(type.cast(child));
			}
			if (child instanceof Container) {
				all.addAll(findAll((Container) child, type));
			}
		}
		return all;
	}

	private static void write(String path, String text) throws IOException {
		// Uses the absolute file so that a bare name such as updater.properties still has a parent
		// directory to create.
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void delete(File file) {
		// Deletes depth-first and ignores failures and missing files.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
