/*
 * Drives real tree editor windows on the Swing event thread to check copying, cutting and pasting
 * of nodes and text, drops of files and strings, and the drawing of a selection model. Each test
 * builds its windows through frame, which records them so closeFrames can close them after the
 * class. Keys are sent as synthetic KeyEvents. When a paste opens the paste-type dialog, answer
 * waits for it and clicks the chosen button. Results are checked mostly through outline, which
 * exports the root's children as tab-indented text.
 */
package jp.drarelor.treeeditor;

import static jp.drarelor.treeeditor.SwingTestUtil.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.image.ImageContent;
import jp.drarelor.treeeditor.updater.NullUpdateService;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * 切り取り・コピー・貼り付け、ドロップ、選択表示を実際のウィンドウで確かめる。
 */
public class ClipboardDropTest {

    /**
     * Every window opened by frame, kept here so closeFrames can close them even after a failing
     * test.
     */
    private static final List<TreeEditorFrame> FRAMES = new ArrayList<TreeEditorFrame>();

    private static final int CTRL = InputEvent.CTRL_DOWN_MASK;

    private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

    /** 最後のウィンドウを閉じたときの System.exit は止める。 */
    @AfterClass
    public static void closeFrames() throws Exception {
        // Allows every permission check but vetoes exit, so the JVM running the tests keeps going;
        // the manager is removed in finally even if closing fails.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }
            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Closing runs on the event thread, and each frame is still closed when an
                    // earlier one's exit was vetoed.
                    for (TreeEditorFrame f : FRAMES) {
                        try {
                            f.close(false);
                        } catch (SecurityException e) {
                            // 最後のウィンドウ
                        }
                    }
                }
            });
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void nodesAreCopiedCutAndPastedWithSubtreesWithinAndBetweenWindows() throws Exception {
        // Fixture: f1 holds 甲 (with child 甲1) and 乙, and f2 holds 丙; every copy and paste below
        // acts on whole nodes.
        TreeNode a = node("甲", node("甲1")), b = node("乙"), x = node("丙");
        TreeEditorFrame f1 = frame(a, b), f2 = frame(x);

        // Ctrl+C with no text selected copies the whole node with its subtree, and the plain-text
        // flavor is the tab-indented outline.
        key(area(f1, a), KeyEvent.VK_C, CTRL, null);
        assertEquals("甲\n\t甲1\n", clipboard().getData(DataFlavor.stringFlavor));
        // The paste goes after the node under the caret and inserts a copy, not the original
        // object, as the identity check shows.
        key(area(f1, b), KeyEvent.VK_V, CTRL, "ノードとして貼りつけ");
        assertEquals("甲\n\t甲1\n乙\n甲\n\t甲1\n", outline(f1));
        assertTrue(root(f1).getChild(2) != a);

        // Cutting removes 乙 from f1, and Shift+Insert in the other window pastes it there, so
        // nodes can move between windows.
        key(area(f1, b), KeyEvent.VK_X, CTRL, null);
        assertEquals("甲\n\t甲1\n甲\n\t甲1\n", outline(f1));
        key(area(f2, x), KeyEvent.VK_INSERT, SHIFT, "ノードとして貼りつけ");
        assertEquals("丙\n乙\n", outline(f2));

        // Shift+Delete and Ctrl+Insert act as cut and copy, as the assertions after each of them
        // show.
        key(area(f1, root(f1).getChild(1)), KeyEvent.VK_DELETE, SHIFT, null);
        assertEquals("甲\n\t甲1\n", outline(f1));
        key(area(f2, x), KeyEvent.VK_INSERT, CTRL, null);
        assertEquals("丙\n", clipboard().getData(DataFlavor.stringFlavor));
        key(area(f2, root(f2).getChild(1)), KeyEvent.VK_V, CTRL, "ノードとして貼りつけ");
        assertEquals("丙\n乙\n丙\n", outline(f2));
        assertTrue(f2.getContext().isChanged());
    }

    @Test
    public void selectedTextIsCopiedAndCutAsTextAndPasteAsksItsType() throws Exception {
        final TreeNode a = node("abcdef"), b = node("xyz");
        final TreeEditorFrame f = frame(a, b);
        final ContentTextArea areaA = area(f, a), areaB = area(f, b);
        // The selection spans [1, 3) of "abcdef", so "bc" is copied as text only, without the node
        // XML flavor.
        select(areaA, 1, 3);
        key(areaA, KeyEvent.VK_C, CTRL, null);
        assertEquals("bc", clipboard().getData(DataFlavor.stringFlavor));
        assertFalse(clipboard().isDataFlavorAvailable(TransferableNode.getXmlFlavor()));
        select(areaA, 3, 5);
        // Cutting [3, 5) removes "de" from the node text, leaving "abcf".
        key(areaA, KeyEvent.VK_X, CTRL, null);
        assertEquals("abcf", a.getText());
        assertEquals("de", clipboard().getData(DataFlavor.stringFlavor));

        select(areaB, 3, 3);
        // With the caret at the end of "xyz", a text paste appends "de". Cancel then changes
        // nothing, and a node paste adds a new node "de" after b.
        key(areaB, KeyEvent.VK_V, CTRL, "テキストとして貼りつけ");
        assertEquals("xyzde", b.getText());
        key(areaB, KeyEvent.VK_V, CTRL, "キャンセル");
        assertEquals("abcf\nxyzde\n", outline(f));
        key(areaB, KeyEvent.VK_V, CTRL, "ノードとして貼りつけ");
        assertEquals("abcf\nxyzde\nde\n", outline(f));

        // メニューからの貼り付けも、キーやフォーカスの変化を待たずにノードへ届く(同じイベントの中で読む)。
        f.getContext().setChanged(false);
        select(areaA, 0, 0);
        final JMenuItem paste = find(f.getJMenuBar(), "貼り付け");
        final String[] pasted = { null };
        // doClick blocks in the modal paste dialog until answer clicks it from the test thread.
        // pasted[0] therefore captures the text right after the paste, within the same event.
        whileFocused(areaA, new Runnable() {
            public void run() {
                paste.doClick();
                pasted[0] = a.getText();
            }
        });
        answer("テキストとして貼りつけ");
        // A text paste at caret 0 of "abcf" with "de" on the clipboard gives "deabcf".
        assertEquals("deabcf", pasted[0]);
        assertTrue(f.getContext().isChanged());

        // エディターのキー割り当ては、ほかのテキストエリアに及ばない。
        assertEquals(null, new JTextArea().getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL)));
    }

    @Test
    public void dropsGoAfterTheRowOrAtTheEnd() throws Exception {
        TreeNode a = node("甲"), b = node("乙");
        TreeEditorFrame f = frame(a, b);
        TreeNode inFile = node("外", node("外1"));
        File zip = new File("drop.zip").getAbsoluteFile(), xml = new File("drop.xml").getAbsoluteFile();
        // A zip and an XML file are saved from small models, and a 4x3 PNG is written, all in the
        // working directory, to serve as dropped files.
        TreeNodeDataManager.save(new TreeEditorModel(inFile, store()), zip.getPath(), new NullTaskStatus());
        TreeNodeDataManager.save(new TreeEditorModel(node("末"), store()), xml.getPath(), new NullTaskStatus());
        File png = new File("drop.png").getAbsoluteFile();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);

        TreeEditorPanel panel = f.getTreeEditorPanel();
        // A file dropped on a row is inserted after that row's node, subtree included.
        drop(area(f, a), files(zip));
        assertEquals("甲\n外\n\t外1\n乙\n", outline(f));
        drop(panel.getPanel(b), files(png));
        // The PNG lands after 乙, at index 3, as an image node shown by a NodeImageLabel.
        assertTrue(root(f).getChild(3).getContent() instanceof ImageContent);
        assertTrue(panel.getPanel(root(f).getChild(3)).getContentComponent() instanceof NodeImageLabel);
        drop(panel.getPanel(a), new StringSelection("丁"));
        drop(panel, files(xml));
        drop(panel, new StringSelection("拒否"));
        // 丁 lands after 甲. The XML's 末 goes at the end, after an empty line that is the image
        // node. The string "拒否" dropped on the panel adds nothing.
        assertEquals("甲\n丁\n外\n\t外1\n乙\n\n末\n", outline(f));

        // 画像ノードはメニューのキー(Ctrl+C)でコピーされ、画像ごと貼りつく。
        JComponent image = panel.getPanel(root(f).getChild(4)).getContentComponent();
        // Pressed inside whileFocused so that the menu's focus lookup sees the image label as the
        // focused component.
        whileFocused(image, press(image, KeyEvent.VK_C, CTRL));
        assertTrue(clipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
        // The copy is pasted after 甲 at index 1, making seven root children: 甲, image copy, 丁, 外,
        // 乙, image, 末.
        key(area(f, a), KeyEvent.VK_V, CTRL, "ノードとして貼りつけ");
        assertTrue(root(f).getChild(1).getContent() instanceof ImageContent);
        assertEquals(7, root(f).getChildrenCount());
    }

    @Test
    public void selectionModelDrawsFrameAndAuthorAndTellsListeners() throws Exception {
        final TreeNode a = node("甲"), b = node("乙");
        final TreeEditorFrame f = frame(a, b);
        final int[] changes = { 0 };
        f.getTreeEditorPanel().addTreeEditorPanelListener(new TreeEditorPanelListener() {
            public void focusChanged(TreeEditorPanel source, TreeNode focusNode, int caret) {
            }
            public void selectionChanged(TreeEditorPanel source) {
                changes[0]++;
            }
            public void modelChanged(TreeEditorPanel source) {
            }
        });
        // Setting the model fires selectionChanged once; clearing it to null below fires it again,
        // giving 2.
        setSelection(f, new SelectionModel(Collections.singletonMap(a,
                new SelectionElement("山田", 0xff0000, 0x0000ff))));
        assertEquals(1, changes[0]);
        BufferedImage img = paint(area(f, a));
        int w = img.getWidth(), h = img.getHeight();
        // The first color must show at the top-left corner, the middle of the right edge and near
        // the bottom-left, forming a frame. The second color must show somewhere in the
        // bottom-right 40x15 region, where the label is drawn.
        assertEquals(0xff0000, img.getRGB(0, 0) & 0xffffff);
        assertEquals(0xff0000, img.getRGB(w - 2, h / 2) & 0xffffff);
        assertEquals(0xff0000, img.getRGB(1, h - 2) & 0xffffff);
        boolean label = false;
        for (int x = w - 40; x < w; x++) {
            for (int y = h - 15; y < h; y++) {
                label |= (img.getRGB(x, y) & 0xffffff) == 0x0000ff;
            }
        }
        assertTrue(label);
        // The unselected area b, and area a after clearing, keep a white corner.
        assertEquals(0xffffff, paint(area(f, b)).getRGB(0, 0) & 0xffffff);
        setSelection(f, null);
        assertEquals(2, changes[0]);
        assertEquals(0xffffff, paint(area(f, a)).getRGB(0, 0) & 0xffffff);
    }

    // ---- helpers ----

    private static TreeNode node(String text, TreeNode... children) {
        TreeNode n = new TreeNode();
        n.setText(text);
        for (TreeNode c : children) {
            n.add(c);
        }
        return n;
    }

    private static DataStore store() {
        return new DefaultDataStore(new FileManager());
    }

    /**
     * The root is an empty-text node holding tops, so outline prints only the tops; the frame is
     * registered for closeFrames.
     */
    private static TreeEditorFrame frame(TreeNode... tops) {
        TreeEditorFrame f = TreeEditor.createNewFrame(new NullUpdateService());
        f.start(null, new TreeEditorModel(node("", tops), store()), null, null);
        FRAMES.add(f);
        return f;
    }

    private static TreeNode root(TreeEditorFrame f) {
        return f.getTreeEditorPanel().getModel().getRootNode();
    }

    /**
     * The cast assumes a text node; the component of an image node is not a ContentTextArea.
     */
    private static ContentTextArea area(TreeEditorFrame f, TreeNode n) {
        return (ContentTextArea) f.getTreeEditorPanel().getPanel(n).getContentComponent();
    }

    /**
     * Exports each root child, skipping the empty root line, as UTF-8 text with one tab of
     * indentation per level.
     */
    private static String outline(TreeEditorFrame f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true, "UTF-8");
        for (int i = 0; i < root(f).getChildrenCount(); i++) {
            TreeNodeDataManager.exportText(root(f).getChild(i), ps);
        }
        return out.toString("UTF-8");
    }

    private static Clipboard clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private static void select(final JTextArea area, final int start, final int end) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                // setCaretPosition fixes the mark and moveCaretPosition extends it to end,
                // selecting [start, end); equal values leave a bare caret.
                area.setCaretPosition(start);
                area.moveCaretPosition(end);
                return null;
            }
        });
    }

    /** キーを押して離す。button があれば貼りつけ形式のダイアログでそのボタンを押す。 */
    private static void key(Component c, int code, int mods, String button) throws Exception {
        // Without a dialog the key is handled synchronously. With one, invokeAndWait would block
        // in the modal dialog, so the press is queued and the dialog is answered from this thread.
        if (button == null) {
            SwingUtilities.invokeAndWait(press(c, code, mods));
            return;
        }
        SwingUtilities.invokeLater(press(c, code, mods));
        answer(button);
    }

    private static Runnable press(final Component c, final int code, final int mods) {
        return new Runnable() {
            public void run() {
                // Only pressed and released events are sent, with no KEY_TYPED, so the bindings
                // under test must react to key presses.
                long now = System.currentTimeMillis();
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, mods, code, KeyEvent.CHAR_UNDEFINED));
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, mods, code, KeyEvent.CHAR_UNDEFINED));
            }
        };
    }

    /** 開いている貼りつけ形式のダイアログでボタンを押す。 */
    private static void answer(String button) throws Exception {
        final AbstractButton b = find(waitDialog("貼りつけ形式の選択"), button);
        edt(new Callable<Object>() {
            public Object call() {
                b.doClick();
                return null;
            }
        });
        // An empty task queued after the click waits until events queued by the button, such as
        // the paste itself, have been processed.
        edt(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    private static Window waitDialog(String title) throws Exception {
        // Polls up to 300 times at 50 ms intervals, about 15 seconds, before failing.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * c にフォーカスを移し、c がフォーカスを持つと確かめたのと同じイベントの中で r を走らせる
     * (メニューは r の中でフォーカスのあるコンポーネントを読む)。挿入や閉じたダイアログの
     * フォーカス移動は遅れて届くことがあるので、その間に c から移っていればやり直す。
     */
    private static void whileFocused(final Component c, final Runnable r) throws Exception {
        final boolean[] ran = { false };
        // At most 20 attempts. Each attempt waits up to 15 seconds for focus, then runs r only if
        // focus is still on c when the queued task runs.
        for (int i = 0; !ran[0]; i++) {
            assertTrue(i < 20);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    c.requestFocus();
                }
            });
            for (int j = 0; j < 300 && !isFocused(c); j++) {
                Thread.sleep(50);
            }
            // Queued rather than waited on: if r opens a modal dialog, the empty task below still
            // completes inside the dialog's event loop and frees this thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (isFocused(c)) {
                        ran[0] = true;
                        r.run();
                    }
                }
            });
            // r が開いたモーダルダイアログの間も、このイベントは処理される。
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private static boolean isFocused(Component c) {
        // Uses the permanent focus owner, which is not changed by temporary focus transfers such
        // as an open menu.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == c;
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractButton> T find(java.awt.Container c, String text) {
        // A JMenu keeps its items in a popup, so getMenuComponents is needed to reach them. The
        // search is depth-first and returns the first button with matching text, or null.
        Component[] children = c instanceof javax.swing.JMenu
                ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents();
        for (Component child : children) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (T) child;
            }
            if (child instanceof java.awt.Container) {
                T found = find((java.awt.Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Transferable files(final File... files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            // Ignores the requested flavor and always returns the file list.
            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
    }

    /** コンポーネントの DropTarget にドロップを渡す(実際のドラッグはできないので、データだけを差し替える)。 */
    private static void drop(final Component c, final Transferable t) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                // The event's transferable is overridden so the target's listener receives t; the
                // drop point (2, 2) lies inside the component.
                c.getDropTarget().drop(new DropTargetDropEvent(c.getDropTarget().getDropTargetContext(),
                        new Point(2, 2), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                    private static final long serialVersionUID = 1L;
                    public Transferable getTransferable() {
                        return t;
                    }
                });
                return null;
            }
        });
    }

    private static void setSelection(final TreeEditorFrame f, final SelectionModel m) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                f.getTreeEditorPanel().getModel().setSelectionModel(m);
                return null;
            }
        });
    }

    private static BufferedImage paint(final JComponent c) throws Exception {
        return edt(new Callable<BufferedImage>() {
            public BufferedImage call() {
                // Paints off-screen at the component's current size on the event thread, so the
                // pixels can be read without a screen capture.
                BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
                c.paint(img.getGraphics());
                return img;
            }
        });
    }
}
