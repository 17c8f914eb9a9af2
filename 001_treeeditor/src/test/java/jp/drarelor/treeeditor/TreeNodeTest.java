package jp.drarelor.treeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.image.ImageContent;

public class TreeNodeTest {

    /** 受け取ったイベントを文字列で記録する。 */
    private static class Recorder implements TreeNodeListener {
        final List<String> events = new ArrayList<String>();
        public void childChanged(TreeNode s, int action, TreeNode child) { events.add("child" + action + ":" + child.getText()); }
        public void metadataAdded(TreeNode s, Metadata m) { events.add("mAdded"); }
        public void metadataChanged(TreeNode s, Metadata m) { events.add("meta:" + m.getText()); }
        public void metadataRemoved(TreeNode s, Metadata m) { events.add("mRemoved"); }
        public void metadatasUpdated(TreeNode s) { events.add("mUpdated"); }
        public void parentChanged(TreeNode s, TreeNode p) { events.add("parent:" + (p == null ? null : p.getText())); }
        public void propertyChanged(TreeNode s, int prop, Object v) { events.add("prop" + prop + ":" + v); }
    }

    private static TreeNode node(TreeNode parent, String text) {
        TreeNode n = new TreeNode();
        n.setText(text);
        if (parent != null) {
            parent.add(n);
        }
        return n;
    }

    @Test
    public void changesAreToldToListenersAndTouchUpdateTime() throws Exception {
        TreeNode n = node(null, "a");
        n.setTimes(1000L, 1000L);
        Recorder r = new Recorder();
        n.addTreeNodeListener(r);
        n.setText("a");
        n.setExpand(true);
        assertEquals(0, r.events.size());
        assertEquals(1000L, n.getUpdate_time());
        n.setText("b");
        n.setMetadataText(2, "m");
        n.setExpand(false);
        assertEquals("[prop1:b, meta:m, prop2:false]", r.events.toString());
        assertEquals("m", n.getMetadata(2).getText());
        assertEquals("", n.getMetadata(5).getText());
        assertEquals(1000L, n.getCreate_time());
        assertNotEquals(1000L, n.getUpdate_time());
    }

    @Test
    public void addMovesChildBetweenParents() {
        TreeNode p1 = node(null, "p1");
        TreeNode p2 = node(null, "p2");
        TreeNode c = node(p1, "c");
        node(p2, "x");
        Recorder r1 = new Recorder(), r2 = new Recorder(), rc = new Recorder();
        p1.addTreeNodeListener(r1);
        p2.addTreeNodeListener(r2);
        c.addTreeNodeListener(rc);
        p2.add(0, c);
        assertEquals(0, p1.getChildrenCount());
        assertSame(p2, c.getParent());
        assertEquals(0, p2.indexOf(c));
        assertEquals("[child1:c]", r1.events.toString());
        assertEquals("[child0:c]", r2.events.toString());
        assertEquals("[parent:null, parent:p2]", rc.events.toString());
    }

    @Test
    public void copyNodeCopiesContentIntoTargetStore() throws Exception {
        FileManager fm = new FileManager();
        DataStore from = new DefaultDataStore(fm);
        DataStore to = new DefaultDataStore(fm);
        TreeNode root = node(null, "root");
        TreeNode img = node(root, "img");
        img.setContent(new ImageContent("a.png", from.put(new ByteArrayInputStream(new byte[] { 7, 8 }))));
        img.setMetadataText(0, "m");
        img.setTimes(5L, 6L);
        TreeNode copy = root.copyNode(from, to, new NullTaskStatus());
        img.getContent().dispose(from);
        from.dispose();
        TreeNode imgCopy = copy.getChild(0);
        assertSame(copy, imgCopy.getParent());
        assertEquals("m", imgCopy.getMetadata(0).getText());
        assertEquals(5L, imgCopy.getCreate_time());
        assertEquals(6L, imgCopy.getUpdate_time());
        java.io.InputStream in = ((ImageContent) imgCopy.getContent()).getInputStream(to);
        assertEquals(7, in.read());
        assertEquals(8, in.read());
        assertEquals(-1, in.read());
        in.close();
        to.dispose();
    }

    @Test
    public void lineNavigationFollowsVisibleRows() {
        // root(行なし) - a[a1, a2[a21]], b, c(折りたたみ)[c1]
        TreeNode root = node(null, "root");
        TreeNode a = node(root, "a");
        TreeNode a1 = node(a, "a1");
        TreeNode a2 = node(a, "a2");
        TreeNode a21 = node(a2, "a21");
        TreeNode b = node(root, "b");
        TreeNode c = node(root, "c");
        node(c, "c1");
        c.setExpand(false);
        assertNull(TreeNodeUtil.movePrevLineNode(a, true));
        assertSame(a, TreeNodeUtil.movePrevLineNode(a1, true));
        assertSame(a21, TreeNodeUtil.movePrevLineNode(b, true));
        assertSame(a, TreeNodeUtil.movePrevLineNode(b, false));
        assertSame(a1, TreeNodeUtil.moveNextLineNode(a));
        assertSame(b, TreeNodeUtil.moveNextLineNode(a, false));
        assertSame(b, TreeNodeUtil.moveNextLineNode(a21, true));
        assertNull(TreeNodeUtil.moveNextLineNode(c, true));
        a.setExpand(false);
        assertSame(a, TreeNodeUtil.movePrevLineNode(b, true));
    }
}
