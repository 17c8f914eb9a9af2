/*
 * Merges a text node with its next sibling: the sibling's text is appended, its children move to
 * the end of the node's children, and the sibling is removed. isCombinable is the guard to check
 * first, because execute assumes that a parent and a next sibling exist.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードに次の兄弟ノードを結合する操作。
 * <p>次の兄弟のテキストを後ろに足し、その子ノードを末尾に移して、次の兄弟を削除する。
 * キャレットは結合した位置に置く。</p>
 */
public class CombineNodeOp implements NodeOp {

    /** パネル */
    private TreeEditorPanel panel;
    /** 結合先ノード */
    private TreeNode node;

    /**
     * ノードに次の兄弟ノードを結合できるかを判定します。
     * @param node 結合先ノード
     * @return 次の兄弟ノードがあり、どちらもテキストノードなら true
     */
    public static boolean isCombinable(TreeNode node) {
        if(node == null) {
            throw new IllegalArgumentException();
        }
        TreeNode parent = node.getParent();
        if(parent == null) {
            return false;
        }
        int index = parent.indexOf(node);
        if(index + 1 >= parent.getChildrenCount()) {
            return false;
        }
        // Null content marks a text node here, and both nodes must be text, so a node beside a
        // node with content cannot be combined.
        return node.getContent() == null && parent.getChild(index + 1).getContent() == null;
    }

    /**
     * コンストラクタ
     * @param panel パネル
     * @param node 結合先ノード
     * @param mode 操作のきっかけ(0: 結合先の末尾でDelete、1: 次のノードの先頭でBackSpace)。
     *             どちらも結合の結果は同じ。
     */
    public CombineNodeOp(TreeEditorPanel panel, TreeNode node, int mode) {
        if(panel == null || node == null) {
            throw new IllegalArgumentException();
        }
        this.panel = panel;
        this.node = node;
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.op.NodeOp#execute()
     */
    public void execute() {
        TreeNode parent = node.getParent();
        TreeNode next = parent.getChild(parent.indexOf(node) + 1);
        // The caret goes at the join point: combining "ab" with "cd" gives "abcd" with the caret
        // at 2.
        int caret = node.getText().length();
        node.setText(node.getText() + next.getText());
        // Always taking child 0 while the count is positive keeps the children's order; the loop
        // relies on node.add taking each child out of next.
        while(next.getChildrenCount() > 0) {
            node.add(next.getChild(0));
        }
        parent.remove(next);
        CreateNodeOp.placeCaret(panel, node, caret);
    }
}
