/*
 * Checks that TreeNode notifies listeners only on real changes. Setting the same text or expansion
 * again sends no event and leaves the update time alone. Real changes arrive in call order as
 * property and metadata events, and they move the update time but not the create time.
 */
package jp.drarelor.treeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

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
        // Fixing both times at 1000 lets the later asserts tell whether either time moved.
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
        // Text gives prop1, setting slot 2 gives one metadata change, and collapsing gives
        // prop2:false; no mAdded event appears.
        assertEquals("[prop1:b, meta:m, prop2:false]", r.events.toString());
        assertEquals("m", n.getMetadata(2).getText());
        // Slot 5 was never set, yet getMetadata returns an object whose text is empty rather than
        // null.
        assertEquals("", n.getMetadata(5).getText());
        assertEquals(1000L, n.getCreate_time());
        assertNotEquals(1000L, n.getUpdate_time());
    }
}
