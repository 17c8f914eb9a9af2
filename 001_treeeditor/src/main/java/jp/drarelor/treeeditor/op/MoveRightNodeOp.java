/*
 * Indents a node by making it the last child of its previous sibling, expanding that sibling, then
 * restoring focus and the caret. isMovable requires that the node has a parent and is not that
 * parent's first child.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードを前の兄弟ノードの最後の子に移す(字下げする)操作。
 * <p>前の兄弟ノードは展開し、移したノードのキャレット位置を保つ。</p>
 */
public class MoveRightNodeOp implements NodeOp {

    /** パネル */
    private TreeEditorPanel panel;
    /** 対象ノード */
    private TreeNode node;

    /**
     * ノードを字下げできるかを判定します。
     * @param node 対象ノード
     * @return 前の兄弟ノードがあれば true
     */
    public static boolean isMovable(TreeNode node) {
        if(node == null) {
            throw new IllegalArgumentException();
        }
        TreeNode parent = node.getParent();
        return parent != null && parent.indexOf(node) > 0;
    }

    /**
     * コンストラクタ
     * @param panel パネル
     * @param node 対象ノード
     */
    public MoveRightNodeOp(TreeEditorPanel panel, TreeNode node) {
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
        int caret = CreateNodeOp.getCaretPosition(panel, node);
        TreeNode parent = node.getParent();
        // The previous sibling is found before the node moves, while its index is still valid; for
        // siblings [A, B], B becomes A's last child.
        TreeNode newParent = parent.getChild(parent.indexOf(node) - 1);
        // Expanded first so the moved node is shown inside the new parent rather than hidden under
        // a collapsed row.
        newParent.setExpand(true);
        newParent.add(node);
        CreateNodeOp.placeCaret(panel, node, caret);
    }
}
