/*
 * Tests whole-program behavior through TreeEditor and its windows: startup arguments, the error
 * dialog, saving and opening, closing with unsaved changes, and exiting after the last window. A
 * security manager counts System.exit calls in exits and throws instead, so a test compares exits
 * before and after. Steps that may open a modal dialog, such as menu and closeWindow, are queued
 * with invokeLater. That leaves the test thread free to poll with waitDialog and reply through
 * chooseFile or answer. closeAll runs before and after every test, so each one starts with no
 * showing dialogs or frames.
 */
package jp.drarelor.treeeditor;

import static jp.drarelor.treeeditor.SwingTestUtil.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.op.NodeOp;
import jp.drarelor.treeeditor.updater.NullUpdateService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ウィンドウ、ファイル、終了、例外ハンドラーのテスト。TreeEditor.exit の System.exit は
 * SecurityManager で例外に変えて数える。
 */
public class TreeEditorWindowTest {

    /** System.exit の呼び出し回数。 */
    private static int exits = 0;

    @BeforeClass
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }
            // The count goes up before the throw, so an exit is counted even if its
            // SecurityException is caught elsewhere. The message carries the status, for example
            // "exit 0".
            public void checkExit(int status) {
                exits++;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    @Before
    @After
    public void closeAll() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                dispose(w);
            }
        }
        for (final TreeEditorFrame f : frames()) {
            try {
                edt(new Callable<Object>() {
                    public Object call() {
                        f.close(false);
                        return null;
                    }
                });
            } catch (SecurityException e) {
                // 最後のウィンドウ
            }
        }
    }

    @Test
    public void mainWithoutArgumentOpensOneEmptyWindow() throws Exception {
        TreeEditor.main(new String[0]);
        List<TreeEditorFrame> frames = frames();
        assertEquals(1, frames.size());
        TreeEditorFrame f = frames.get(0);
        assertEquals(null, f.getCurrentFilename());
        TreeNode root = f.getTreeEditorPanel().getModel().getRootNode();
        assertEquals(1, root.getChildrenCount());
        assertEquals("", root.getChild(0).getText());
        assertNotNull(f.getTreeEditorPanel().getPanel(root.getChild(0)));
        assertEquals(null, f.getTreeEditorPanel().getPanel(root));
    }

    @Test
    public void uncaughtExceptionOnEdtReachesDialog() throws Exception {
        TreeEditor.main(new String[0]);
        // The exception is thrown inside an EDT task, so it reaches the program's
        // uncaught-exception handling, which must show the error dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                throw new IllegalStateException("テスト例外");
            }
        });
        assertTrue(labels(waitDialog("エラー", null)).contains("テスト例外"));
    }

    /** 読めないファイルと既に開いたファイルは断る。長い文書は先頭の行を見せて開く。 */
    @Test
    public void mainOpensEachReadableFileAndSkipsUnreadable() throws Exception {
        // 300 rows make a document taller than the window, so the test can check that each window
        // opens scrolled to the top.
        String[] rows = new String[300];
        Arrays.fill(rows, "甲");
        String a = saveDoc("a.xml", rows);
        String b = saveDoc("b.zip", "乙");
        // The arguments are a readable file, a missing file, a zip document, and the first file
        // again through a different path. They should give two windows and two error dialogs.
        final String[] args = { a, new File("missing.xml").getPath(), b, "./" + a };
        // main runs on its own thread because it waits on the error dialogs that this test thread
        // has to find and dispose.
        Thread main = new Thread(new Runnable() {
            public void run() {
                TreeEditor.main(args);
            }
        });
        main.start();
        Window error = waitDialog("エラー", null);
        assertTrue(labels(error).contains("missing.xml"));
        dispose(error);
        error = waitDialog("エラー", null);
        // The duplicate is found by canonical path, so "./a.xml" counts as the already open a.xml.
        assertTrue(labels(error).contains(new File(a).getCanonicalPath() + " は既に開かれています。"));
        dispose(error);
        main.join(20000);
        List<String> names = new ArrayList<String>();
        for (final TreeEditorFrame f : frames()) {
            names.add(f.getCurrentFilename());
            assertEquals(Integer.valueOf(0), edt(new Callable<Integer>() {
                public Integer call() {
                    return f.getTreeEditorPanel().getVisibleRect().y;
                }
            }));
        }
        assertEquals(2, names.size());
        assertTrue(names.contains(new File(a).getCanonicalPath()));
        assertTrue(names.contains(new File(b).getCanonicalPath()));
    }

    @Test
    public void saveAsSaveOpenAndRecentGiveTheSameTree() throws Exception {
        TreeEditorFrame f1 = newFrame();
        final TreeNode root = f1.getTreeEditorPanel().getModel().getRootNode();
        // Changes go through the context's execute so they count as edits. The second node gets a
        // child and is collapsed, so the round trip must keep both structure and expansion state.
        execute(f1, new NodeOp() {
            public void execute() {
                root.getChild(0).setText("一");
                TreeNode c = root.createNewNode();
                c.setText("二");
                root.add(c);
                TreeNode g = c.createNewNode();
                g.setText("三");
                c.add(g);
                c.setExpand(false);
            }
        });
        File a = new File("round.xml");
        File b = new File("round.zip");
        a.delete();
        b.delete();
        menu(f1, "名前を付けて保存");
        chooseFile(a);
        waitFor(a);
        assertEquals(a.getAbsolutePath(), f1.getCurrentFilename());
        assertFalse(f1.getContext().isChanged());
        execute(f1, new NodeOp() {
            public void execute() {
                root.getChild(0).setText("一改");
            }
        });
        menu(f1, "保存");
        // menu only queues the click, and this empty EDT task returns after that click has run, so
        // the save is done before the changed flag is checked.
        edt(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
        assertFalse(f1.getContext().isChanged());
        menu(f1, "名前を付けて保存");
        chooseFile(b);
        waitFor(b);
        String expected = outline(f1);

        // After the second Save As, f1 holds round.zip, so round.xml can be opened in a new window
        // f2.
        menu(f1, "開く");
        chooseFile(a);
        TreeEditorFrame f2 = waitFrame(a);
        assertEquals(expected, outline(f2));
        assertFalse(f2.getTreeEditorPanel().getModel().getRootNode().getChild(1).isExpand());

        // f1 が開いている b.zip は別のウィンドウでは開けない。
        menu(f2, "最近使ったファイル");
        answer(b.getCanonicalPath(), JOptionPane.OK_OPTION);
        dispose(waitDialog("エラー", null));
        assertEquals(2, frames().size());

        close(f1);
        menu(f2, "最近使ったファイル");
        answer(b.getCanonicalPath(), JOptionPane.OK_OPTION);
        assertEquals(expected, outline(waitFrame(b)));
    }

    @Test
    public void closeAsksToSaveChangedDocument() throws Exception {
        int before = exits;
        TreeEditorFrame keep = newFrame();
        final TreeEditorFrame f = newFrame();
        execute(f, new NodeOp() {
            public void execute() {
                f.getTreeEditorPanel().getModel().getRootNode().getChild(0).setText("変更");
            }
        });
        closeWindow(f);
        // Cancel on the save prompt keeps the window. Yes on the second attempt leads to the file
        // chooser, saves to close.xml, and then closes the window.
        answer(null, JOptionPane.CANCEL_OPTION);
        assertTrue(frames().contains(f));
        File c = new File("close.xml");
        c.delete();
        closeWindow(f);
        answer(null, JOptionPane.YES_OPTION);
        chooseFile(c);
        waitFor(c);
        waitClosed(f);
        assertEquals(before, exits);
        assertTrue(frames().contains(keep));
    }

    @Test
    public void programEndsWithLastWindowAndKeepsGeometry() throws Exception {
        int before = exits;
        TreeEditorFrame f1 = newFrame();
        TreeEditorFrame f2 = newFrame();
        close(f1);
        assertEquals(before, exits);
        resize(f2, 321, 234);
        try {
            close(f2);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }
        assertEquals(before + 1, exits);
        XMLDecoder d = new XMLDecoder(new FileInputStream("treeeditor-config.xml"));
        TreeEditorConfig saved = (TreeEditorConfig) d.readObject();
        d.close();
        assertEquals(321, saved.getWindowWidth());
        assertEquals(234, saved.getWindowHeight());
    }

    // ---- helpers ----

    private static List<TreeEditorFrame> frames() {
        List<TreeEditorFrame> list = new ArrayList<TreeEditorFrame>();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof TreeEditorFrame && f.isShowing()) {
                list.add((TreeEditorFrame) f);
            }
        }
        return list;
    }

    private static TreeEditorFrame newFrame() throws Exception {
        // A null model gives a window with the default new document.
        final TreeEditorFrame f = TreeEditor.createNewFrame(new NullUpdateService());
        f.start(null, null, null, null);
        return f;
    }

    private static void execute(final TreeEditorFrame f, final NodeOp op) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                f.getContext().execute(op);
                return null;
            }
        });
    }

    private static void close(final TreeEditorFrame f) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                f.close(true);
                return null;
            }
        });
    }

    /**
     * WINDOW_CLOSING is queued rather than dispatched synchronously, so the save prompt it may
     * open does not block the test thread.
     */
    private static void closeWindow(final TreeEditorFrame f) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    private static void resize(final TreeEditorFrame f, final int w, final int h) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                f.setSize(w, h);
                return null;
            }
        });
    }

    /**
     * Saves a document with one top-level node per text and returns the name unchanged, relative
     * to the working directory.
     */
    private static String saveDoc(String name, String... texts) throws Exception {
        TreeNode root = new TreeNode();
        for (String text : texts) {
            TreeNode child = root.createNewNode();
            child.setText(text);
            root.add(child);
        }
        TreeNodeDataManager.save(new TreeEditorModel(root, new DefaultDataStore(new FileManager())),
                name, new NullTaskStatus());
        return name;
    }

    /**
     * Exports the tree as UTF-8 text, giving a string that two windows can compare.
     */
    private static String outline(TreeEditorFrame f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true, "UTF-8");
        TreeNodeDataManager.exportText(f.getTreeEditorPanel().getModel().getRootNode(), ps);
        return out.toString("UTF-8");
    }

    private static void menu(TreeEditorFrame f, String text) {
        // Looks the item up on the test thread and fails if no JMenuItem has exactly this text.
        // Only the click is queued on the EDT.
        final JMenuItem item = find(f.getJMenuBar(), JMenuItem.class, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }

    private static void chooseFile(final File file) throws Exception {
        // Waits for any dialog that contains a JFileChooser, selects the file by absolute path and
        // approves it.
        final JFileChooser chooser = find(waitDialog(null, JFileChooser.class), JFileChooser.class);
        edt(new Callable<Object>() {
            public Object call() {
                chooser.setSelectedFile(file.getAbsoluteFile());
                chooser.approveSelection();
                return null;
            }
        });
    }

    /** 開いている JOptionPane に、input があればそれを入力して option で答える。 */
    private static void answer(final Object input, final int option) throws Exception {
        final JOptionPane pane = find(waitDialog(null, JOptionPane.class), JOptionPane.class);
        edt(new Callable<Object>() {
            public Object call() {
                if (input != null) {
                    pane.setInputValue(input);
                }
                // Setting the value closes the option pane's dialog with that answer, and the
                // input is set first so it is read along with the answer.
                pane.setValue(Integer.valueOf(option));
                return null;
            }
        });
    }

    private static void dispose(final Window w) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                w.dispose();
                return null;
            }
        });
    }

    /**
     * Polls every 50 ms for up to 15 seconds. title and kind are each optional filters, and kind
     * matches a dialog containing a component of that class.
     */
    private static Window waitDialog(String title, Class<?> kind) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()
                        && (title == null || title.equals(((Dialog) w).getTitle()))
                        && (kind == null || find(w, kind) != null)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title + " " + kind);
    }

    private static TreeEditorFrame waitFrame(File file) throws Exception {
        // Canonical paths are compared because windows report the canonical file name.
        String path = file.getCanonicalPath();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (TreeEditorFrame f : frames()) {
                if (path.equals(f.getCurrentFilename())) {
                    return f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window for " + path);
    }

    private static void waitFor(File file) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!file.exists()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // After the file appears, an empty EDT task lets events queued so far run, such as the
        // changed flag being cleared after the save.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Polls every 50 ms until the frame is no longer showing, failing after 15 seconds.
     */
    private static void waitClosed(TreeEditorFrame f) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (f.isShowing()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static String labels(Window w) {
        StringBuilder b = new StringBuilder();
        for (JLabel l : findAll(w, JLabel.class, new ArrayList<JLabel>())) {
            b.append(l.getText()).append('\n');
        }
        return b.toString();
    }

    private static <T> T find(Container c, Class<T> kind) {
        List<T> all = findAll(c, kind, new ArrayList<T>());
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T extends JMenuItem> T find(Container c, Class<T> kind, String text) {
        for (T item : findAll(c, kind, new ArrayList<T>())) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static <T> List<T> findAll(Component c, Class<T> kind, List<T> found) {
        if (kind.isInstance(c)) {
            found.add(kind.cast(c));
        }
        // A JMenu's items live in its popup menu, not among its components, so getMenuComponents
        // is used to reach them.
        Component[] children = c instanceof javax.swing.JMenu
                ? ((javax.swing.JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            findAll(child, kind, found);
        }
        return found;
    }
}
