/*
 * Drives the editor through synthetic key and mouse events. Each test builds a TreeNode tree,
 * opens it in a new frame sized 600x400, sends keys to whichever component owns keyboard focus,
 * and checks node text, tree shape, focus and caret. Because key and type always hit the current
 * focus owner, a test calls focused before typing whenever focus should have moved. All Swing
 * access goes through edt, so the work runs on the event dispatch thread and the test thread gets
 * the result. A class-wide security manager turns System.exit into a SecurityException, so closing
 * the last window in close does not end the JVM.
 */
package jp.drarelor.treeeditor;

import static jp.drarelor.treeeditor.SwingTestUtil.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.security.Permission;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.updater.NullUpdateService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 編集のテスト。ウィンドウを開き、フォーカスのあるコンポーネントへキーを送る。
 */
public class EditingTest {

    /**
     * Modifier masks passed to key: ALT with Enter adds a line break inside a node, and SHIFT with
     * Tab moves back a column or outdents.
     */
    private static final int ALT = InputEvent.ALT_DOWN_MASK;
    private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

    /**
     * Window opened by the current test through open. It stays null when a test fails before
     * opening, and close checks for that.
     */
    private TreeEditorFrame frame;

    /**
     * Panel of frame, used to map each TreeNode to its row and that row's content and metadata
     * components.
     */
    private TreeEditorPanel panel;

    /**
     * Installed once for the class so that closing the last window does not terminate the test
     * run.
     */
    @BeforeClass
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            // An empty override lets every other permission check pass, so only checkExit throws.
            public void checkPermission(Permission perm) {
            }
            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
    }

    /**
     * Removes the security manager so later test classes see normal exit behavior.
     */
    @AfterClass
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    /**
     * Runs after every test and closes the frame on the EDT. A SecurityException means this was
     * the last window and closing it reached System.exit.
     */
    @After
    public void close() throws Exception {
        if (frame == null) {
            return;
        }
        try {
            edt(new Callable<Object>() {
                public Object call() {
                    frame.close(false);
                    return null;
                }
            });
        } catch (SecurityException e) {
            // 最後のウィンドウ
        }
    }

    /**
     * Walks the content and the two metadata columns: End then "x" turns "ab" into "abx", and
     * Right at the end of the text enters column 0. Tab goes to column 1, Enter goes to the same
     * column one row down with the caret at 0, and Up and Down stay in that column. Shift+Tab goes
     * back to column 0, and Left from there lands at the end of b's text, caret 2 for "cd".
     */
    @Test
    public void typingEditsTextAndColumnsAndMovesAcrossThem() throws Exception {
        TreeNode root = new TreeNode();
        TreeNode a = node(root, "ab");
        TreeNode b = node(root, "cd");
        // Sets both of b's timestamps to 0, so after typing into b the tooltip can only contain
        // b's current update time if the edit refreshed it.
        b.setTimes(0, 0);
        // Two metadata definitions give each row the columns with indexes 0 and 1 used below.
        open(root, new DocumentStyle(new MetadataDef[] { new MetadataDef("担当", 60), new MetadataDef("期限", 60) }));
        focused(content(a));
        key(KeyEvent.VK_END, 0);
        type("x");
        assertEquals("abx", a.getText());
        // A single typed character is enough to mark the document as changed.
        assertTrue(frame.getContext().isChanged());

        key(KeyEvent.VK_RIGHT, 0);
        focused(column(a, 0));
        type("m");
        key(KeyEvent.VK_TAB, 0);
        focused(column(a, 1));
        type("t");
        assertEquals("m", a.getMetadata(0).getText());
        assertEquals("t", a.getMetadata(1).getText());
        // b's second column is still empty, so the typing above went only into a's columns.
        assertEquals("", b.getMetadata(1).getText());

        key(KeyEvent.VK_ENTER, 0);
        assertEquals(0, focused(column(b, 1)).getCaretPosition());
        type("n");
        assertEquals("n", b.getMetadata(1).getText());
        // The row handle's tooltip shows b's update time, formatted with the default date-time
        // format, after the edit in its column.
        assertTrue(handle(b).getToolTipText().contains(DateFormat.getDateTimeInstance().format(new Date(b.getUpdate_time()))));
        key(KeyEvent.VK_UP, 0);
        focused(column(a, 1));
        key(KeyEvent.VK_DOWN, 0);
        focused(column(b, 1));
        key(KeyEvent.VK_TAB, SHIFT);
        focused(column(b, 0));
        key(KeyEvent.VK_LEFT, 0);
        // Column 0 is empty, so the caret there is at 0 and Left leaves the column. It returns to
        // the content with the caret at the end of "cd".
        assertEquals(2, focused(content(b)).getCaretPosition());
    }

    /**
     * Tree: p with child q, collapsed r whose child is hidden, then t. Up and Down move only
     * through rows that are showing and must keep the caret's horizontal position.
     */
    @Test
    public void arrowKeysMoveBetweenVisibleRowsKeepingX() throws Exception {
        TreeNode root = new TreeNode();
        TreeNode p = node(root, "parent row with text");
        TreeNode q = node(p, "child row text");
        TreeNode r = node(root, "collapsed");
        node(r, "hidden");
        r.setExpand(false);
        TreeNode t = node(root, "last");
        open(root, new DocumentStyle());
        caret(q, 5);
        Rectangle from = view(q);
        key(KeyEvent.VK_UP, 0);
        Rectangle to = view(p);
        // modelToView returns coordinates local to each text area. q sits one indent deeper than
        // p, so the same on-screen x is expected about 24 pixels further right in p's local
        // coordinates, within a tolerance of 6.
        assertTrue(from + " " + to, Math.abs(from.x + 24 - to.x) < 6);

        // Down from p visits q, r and t. It skips r's hidden child because r is collapsed.
        TreeNode[] down = { q, r, t };
        for (TreeNode n : down) {
            key(KeyEvent.VK_DOWN, 0);
            focused(content(n));
        }
        // Down on the last row and then Right must both leave focus on t.
        key(KeyEvent.VK_DOWN, 0);
        key(KeyEvent.VK_RIGHT, 0);
        focused(content(t));
        TreeNode[] up = { r, q, p };
        for (TreeNode n : up) {
            key(KeyEvent.VK_UP, 0);
            focused(content(n));
        }
        // Moving the caret and focus alone must not mark the document changed.
        assertFalse(frame.getContext().isChanged());
    }

    /**
     * Starts from the default new document, whose root has one empty child. Backspace there must
     * neither remove that only node nor mark a change.
     */
    @Test
    public void enterSplitsAltEnterBreaksAndTabIndents() throws Exception {
        open(null, null);
        TreeNode root = panel.getModel().getRootNode();
        TreeNode first = root.getChild(0);
        focused(content(first));
        key(KeyEvent.VK_BACK_SPACE, 0);
        assertEquals(1, root.getChildrenCount());
        assertFalse(frame.getContext().isChanged());

        type("hello world");
        // "hello world" has 11 characters, so five Lefts leave the caret at 6, just after the
        // space.
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.VK_LEFT, 0);
        }
        // Enter splits at the caret: "hello " stays in first, "world" goes into a new sibling
        // after it, and focus moves there with the caret at 0.
        key(KeyEvent.VK_ENTER, 0);
        assertEquals(2, root.getChildrenCount());
        TreeNode second = root.getChild(1);
        assertEquals("hello ", first.getText());
        assertEquals("world", second.getText());
        assertEquals(0, focused(content(second)).getCaretPosition());

        type("X");
        // After "X" the text is "Xworld" with the caret at 1. Alt+Enter inserts a newline in place
        // instead of adding a node, leaving the caret at 2.
        key(KeyEvent.VK_ENTER, ALT);
        assertEquals("X\nworld", second.getText());
        assertEquals(2, root.getChildrenCount());

        // Tab indents second under its previous sibling first and keeps the caret at 2. A second
        // Tab changes nothing, because second is now first's only child and has no previous
        // sibling.
        key(KeyEvent.VK_TAB, 0);
        assertTrue(second.getParent() == first);
        assertEquals(2, focused(content(second)).getCaretPosition());
        key(KeyEvent.VK_TAB, 0);
        assertTrue(second.getParent() == first);
        // Shift+Tab outdents back to root index 1. A second Shift+Tab at the top level changes
        // nothing.
        key(KeyEvent.VK_TAB, SHIFT);
        assertEquals(1, root.indexOf(second));
        assertEquals(2, focused(content(second)).getCaretPosition());
        key(KeyEvent.VK_TAB, SHIFT);
        assertEquals(1, root.indexOf(second));
        assertEquals("hello ", first.getText());
    }

    /**
     * Tree: a "ab" with an empty child, then b "cd" and c "ef". Backspace at the start of a node
     * and Delete at the end of a node join it with its neighbor or remove it.
     */
    @Test
    public void backSpaceAndDeleteMergeOrRemoveNodes() throws Exception {
        TreeNode root = new TreeNode();
        TreeNode a = node(root, "ab");
        TreeNode empty = node(a, "");
        TreeNode b = node(root, "cd");
        TreeNode c = node(root, "ef");
        open(root, new DocumentStyle());
        caret(empty, 0);
        // Backspace at the start of the empty child removes it and puts the caret at the end of a,
        // position 2.
        key(KeyEvent.VK_BACK_SPACE, 0);
        assertEquals(0, a.getChildrenCount());
        assertNull(empty.getParent());
        assertEquals(2, focused(content(a)).getCaretPosition());

        // Left puts the caret at 1, Backspace deletes "a", and Delete at 0 deletes "b", so only
        // in-text characters are removed here.
        key(KeyEvent.VK_LEFT, 0);
        key(KeyEvent.VK_BACK_SPACE, 0);
        key(KeyEvent.VK_DELETE, 0);
        assertEquals("", a.getText());
        type("ab");
        // Delete at the end of "ab" pulls the next row's "cd" into a and removes b. The caret
        // stays at the join, position 2.
        key(KeyEvent.VK_DELETE, 0);
        assertEquals("abcd", a.getText());
        assertNull(b.getParent());
        assertEquals(2, focused(content(a)).getCaretPosition());

        caret(c, 0);
        // Backspace at the start of c joins it onto the previous row: "abcd" plus "ef" gives
        // "abcdef". The caret lands at 4, the old length of a.
        key(KeyEvent.VK_BACK_SPACE, 0);
        assertEquals("abcdef", a.getText());
        assertEquals(1, root.getChildrenCount());
        assertEquals(4, focused(content(a)).getCaretPosition());
    }

    /**
     * The handle next to a row shows both timestamps in its tooltip and toggles expansion when its
     * expand box is clicked.
     */
    @Test
    public void handleCollapsesExpandsAndShowsTimes() throws Exception {
        TreeNode root = new TreeNode();
        TreeNode p = node(root, "p");
        TreeNode c = node(p, "c");
        p.setTimes(946652400000L, 978274800000L);
        open(root, new DocumentStyle());
        ControlLabel handle = handle(p);
        DateFormat format = DateFormat.getDateTimeInstance();
        String tip = handle.getToolTipText();
        assertTrue(tip, tip.contains(format.format(new Date(946652400000L))));
        assertTrue(tip, tip.contains(format.format(new Date(978274800000L))));

        Rectangle box = handle.getExpandRect();
        // Clicking 4 pixels inside the expand box toggles p. A click at (2,2), which this test
        // treats as outside the box, leaves p collapsed. A second click inside the box expands p
        // again.
        click(handle, box.x + 4, box.y + 4);
        assertFalse(p.isExpand());
        assertFalse(panel.getPanel(c).isShowing());
        click(handle, 2, 2);
        assertFalse(p.isExpand());
        click(handle, box.x + 4, box.y + 4);
        assertTrue(p.isExpand());
        assertTrue(panel.getPanel(c).isShowing());

        // After an edit, the tooltip keeps the first timestamp and replaces the second with the
        // new update time.
        caret(p, 1);
        type("q");
        tip = handle.getToolTipText();
        assertTrue(tip, tip.contains(format.format(new Date(946652400000L))));
        assertTrue(tip, tip.contains(format.format(new Date(p.getUpdate_time()))));
        assertFalse(tip, tip.contains(format.format(new Date(978274800000L))));
    }

    /**
     * img has node type 5 and content loaded from a 200x100 image. Its row shows a thumbnail,
     * takes focus when clicked, and handles Tab, Enter, Backspace and Delete like a text row.
     */
    @Test
    public void imageNodeShowsThumbnailAndTakesKeys() throws Exception {
        TreeNode root = new TreeNode();
        TreeNode t = node(root, "text");
        TreeNode img = node(root, "");
        img.setNodeType(5);
        TreeNode after = node(root, "after");
        DefaultDataStore store = new DefaultDataStore(new FileManager());
        img.setContent(TreeNodeDataManager.loadImage(img, new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB),
                new FileManager(), store, new NullTaskStatus()));
        // The config instance is shared, so the thumbnail size is set to 50 only while the frame
        // is built and is restored right after. That keeps other tests from seeing it.
        TreeEditorConfig config = TreeEditorConfig.getInstance();
        int size = config.getThumbnailSize();
        config.setThumbnailSize(50);
        open(new TreeEditorModel(root, store));
        config.setThumbnailSize(size);
        Icon icon = ((NodeImageLabel) panel.getPanel(img).getContentComponent()).getIcon();
        // A 200x100 image scaled to width 50 keeps its 2:1 ratio, giving a 50x25 icon.
        assertEquals(50, icon.getIconWidth());
        assertEquals(25, icon.getIconHeight());

        click(panel.getPanel(img).getContentComponent(), 5, 5);
        focused(panel.getPanel(img).getContentComponent());
        key(KeyEvent.VK_TAB, 0);
        assertTrue(img.getParent() == t);
        focused(panel.getPanel(img).getContentComponent());
        key(KeyEvent.VK_TAB, SHIFT);
        assertEquals(1, root.indexOf(img));

        focused(panel.getPanel(img).getContentComponent());
        // Enter on the image row adds a row at index 2 with the same node type and no content.
        // That row's content component is a text area.
        key(KeyEvent.VK_ENTER, 0);
        TreeNode added = root.getChild(2);
        assertEquals(5, added.getNodeType());
        assertNull(added.getContent());
        focused(content(added));
        key(KeyEvent.VK_BACK_SPACE, 0);
        assertNull(added.getParent());
        focused(panel.getPanel(img).getContentComponent());
        // Delete on the image row removes it and moves focus to the end of the previous row's
        // text, caret 4 for "text". after moves up to index 1.
        key(KeyEvent.VK_DELETE, 0);
        assertNull(img.getParent());
        assertEquals(4, focused(content(t)).getCaretPosition());
        assertTrue(root.getChild(1) == after);
    }

    // ---- helpers ----

    private static TreeNode node(TreeNode parent, String text) {
        // Appends a new child created through the parent's createNewNode.
        TreeNode n = parent.createNewNode();
        n.setText(text);
        parent.add(n);
        return n;
    }

    private void open(TreeNode root, DocumentStyle style) throws Exception {
        // A null root passes a null model, so the frame builds its default document with one empty
        // child.
        open(root == null ? null : new TreeEditorModel(root, style, new DefaultDataStore(new FileManager())));
    }

    private void open(final TreeEditorModel model) throws Exception {
        // The frame is sized and validated on the EDT before any test step, so rows have a layout
        // for clicks and modelToView. panel is read after start.
        frame = TreeEditor.createNewFrame(new NullUpdateService());
        frame.start(null, model, null, null);
        edt(new Callable<Object>() {
            public Object call() {
                frame.setBounds(0, 0, 600, 400);
                frame.validate();
                return null;
            }
        });
        panel = frame.getTreeEditorPanel();
    }

    private JTextArea content(TreeNode n) {
        // Cast to JTextArea, so a row whose content component is not a text area fails with
        // ClassCastException.
        return (JTextArea) panel.getPanel(n).getContentComponent();
    }

    private JTextArea column(TreeNode n, int i) {
        return (JTextArea) panel.getPanel(n).getMetadataComponent(i);
    }

    /** ノードをクリックしてキャレットを置く。 */
    private void caret(final TreeNode n, final int pos) throws Exception {
        // The click at (1,1) gives the content focus. The caret is set only after focus has
        // arrived, so the focus handling on that click cannot undo it.
        click(content(n), 1, 1);
        focused(content(n));
        edt(new Callable<Object>() {
            public Object call() {
                content(n).setCaretPosition(pos);
                return null;
            }
        });
    }

    /**
     * Returns the first ControlLabel directly inside the row panel, or null if the row has none.
     */
    private ControlLabel handle(TreeNode n) {
        for (Component comp : panel.getPanel(n).getComponents()) {
            if (comp instanceof ControlLabel) {
                return (ControlLabel) comp;
            }
        }
        return null;
    }

    /**
     * Waits for focus on n's content and returns the caret rectangle in that text area's own
     * coordinates.
     */
    private Rectangle view(final TreeNode n) throws Exception {
        final JTextArea area = focused(content(n));
        return edt(new Callable<Rectangle>() {
            public Rectangle call() throws Exception {
                return area.modelToView(area.getCaretPosition());
            }
        });
    }

    /** フォーカスが移るのを待つ。 */
    private static <T extends Component> T focused(T expected) throws Exception {
        // Polls the focus owner on the EDT every 20 ms for up to 5 seconds. It returns its
        // argument so calls can be chained, and on timeout it fails naming the last owner seen.
        long end = System.currentTimeMillis() + 5000;
        Component owner = null;
        while (System.currentTimeMillis() < end) {
            owner = edt(new Callable<Component>() {
                public Component call() {
                    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                }
            });
            if (owner == expected) {
                return expected;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("focus on " + owner);
    }

    private static void key(int code, int modifiers) throws Exception {
        // CHAR_UNDEFINED makes send dispatch only press and release, which is how navigation and
        // editing keys arrive.
        send(code, modifiers, KeyEvent.CHAR_UNDEFINED);
    }

    private static void type(String text) throws Exception {
        for (char ch : text.toCharArray()) {
            // Passing the character makes send add a KEY_TYPED event, which is the event that
            // inserts text in a text component.
            send(KeyEvent.getExtendedKeyCodeForChar(ch), 0, ch);
        }
    }

    /** フォーカスのあるコンポーネントへ押す・打つ・離すを送る。 */
    private static void send(final int code, final int mod, final char ch) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                // The target is the focus owner at the moment the task runs on the EDT, so there
                // must already be one. Events go straight to dispatchEvent rather than through the
                // system event queue, and all three share one timestamp.
                Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                long now = System.currentTimeMillis();
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, mod, code, ch));
                if (ch != KeyEvent.CHAR_UNDEFINED) {
                    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, mod, KeyEvent.VK_UNDEFINED, ch));
                }
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, mod, code, ch));
                return null;
            }
        });
    }

    private static void click(final JComponent c, final int x, final int y) throws Exception {
        edt(new Callable<Object>() {
            public Object call() {
                long now = System.currentTimeMillis();
                // Press, release and clicked with button 1 at (x,y) and click count 1, dispatched
                // in order to c itself.
                int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
                for (int id : ids) {
                    c.dispatchEvent(new MouseEvent(c, id, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                            MouseEvent.BUTTON1));
                }
                return null;
            }
        });
    }
}
