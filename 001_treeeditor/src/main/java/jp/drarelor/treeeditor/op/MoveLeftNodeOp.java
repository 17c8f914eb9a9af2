/*
 * Outdents a node by moving it to just after its parent among the grandparent's children, then
 * refocuses it with the caret where it was. isMovable requires a grandparent, so children of the
 * root cannot be outdented.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードを親ノードの次の兄弟に移す(字上げする)操作。
 * <p>移したノードのキャレット位置を保つ。</p>
 */
public class MoveLeftNodeOp implements NodeOp {

    /** パネル */
    private TreeEditorPanel panel;
    /** 対象ノード */
    private TreeNode node;

    /**
     * ノードを字上げできるかを判定します。
     * @param node 対象ノード
     * @return 親ノードがルートでなければ true
     */
    public static boolean isMovable(TreeNode node) {
        if(node == null) {
            throw new IllegalArgumentException();
        }
        TreeNode parent = node.getParent();
        return parent != null && parent.getParent() != null;
    }

    /**
     * コンストラクタ
     * @param panel パネル
     * @param node 対象ノード
     */
    public MoveLeftNodeOp(TreeEditorPanel panel, TreeNode node) {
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
        // Read before the move so placeCaret can restore it afterwards; placeCaret clamps the
        // value to the text length.
        int caret = CreateNodeOp.getCaretPosition(panel, node);
        TreeNode parent = node.getParent();
        TreeNode newParent = parent.getParent();
        // Position is taken from the parent's index: if the grandparent's children are [P, Q] and
        // P is the parent, the node lands between P and Q.
        newParent.add(newParent.indexOf(parent) + 1, node);
        CreateNodeOp.placeCaret(panel, node, caret);
    }
}
