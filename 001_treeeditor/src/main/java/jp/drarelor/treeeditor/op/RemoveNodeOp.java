/*
 * Removes nodes together with their subtrees. isRemovable rejects the root and keeps at least one
 * child under the root. execute detaches each node from its current parent in array order.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードを子孫ごと削除する操作。
 * <p>キャレットは呼び出し側が削除の前に移しておく。</p>
 */
public class RemoveNodeOp implements NodeOp {

    /** 削除するノード */
    private TreeNode[] nodes;

    /**
     * ノードを削除できるかを判定します。
     * <p>ルートは削除できず、ルートの子を全部削除することもできない(行が無くなるため)。</p>
     * @param panel パネル
     * @param nodes 削除するノード
     * @return 削除できるなら true
     */
    public static boolean isRemovable(TreeEditorPanel panel, TreeNode[] nodes) {
        if(panel == null || nodes == null) {
            throw new IllegalArgumentException();
        }
        if(nodes.length == 0) {
            return false;
        }
        TreeNode root = panel.getModel().getRootNode();
        int rootChildren = 0;
        for(int i = 0; i < nodes.length; i++) {
            // Any node without a parent, root or not, blocks the whole removal.
            if(nodes[i].getParent() == null) {
                return false;
            }
            if(nodes[i].getParent() == root) {
                rootChildren++;
            }
        }
        // Only direct children of the root are counted. With root children [A, B], removing A
        // passes but removing A and B fails. A node listed twice is counted twice, so [A, A] also
        // fails.
        return rootChildren < root.getChildrenCount();
    }

    /**
     * コンストラクタ
     * @param panel パネル
     * @param nodes 削除するノード
     */
    public RemoveNodeOp(TreeEditorPanel panel, TreeNode[] nodes) {
        if(panel == null || nodes == null) {
            throw new IllegalArgumentException();
        }
        this.nodes = nodes;
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.op.NodeOp#execute()
     */
    public void execute() {
        for(int i = 0; i < nodes.length; i++) {
            nodes[i].getParent().remove(nodes[i]);
        }
    }
}
