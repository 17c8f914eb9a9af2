package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * テキストノードをキャレット位置で分割する操作。
 * <p>キャレットより後ろのテキストを次の兄弟ノードに移し、その先頭にキャレットを置く。</p>
 */
public class DivideNodeOp implements NodeOp {

    /** パネル */
    private TreeEditorPanel panel;
    /** 対象ノード */
    private TreeNode node;
    /** 分割位置 */
    private int position;

    /**
     * ノードを分割できるかを判定します。
     * @param node 対象ノード
     * @param mode 分割方法(0: 後半を次の兄弟にする)
     * @return 分割できるなら true
     */
    public static boolean isDividable(TreeNode node, int mode) {
        if(node == null) {
            throw new IllegalArgumentException();
        }
        // テキストノードのみ。ルートには兄弟を作れない。
        return mode == 0 && node.getContent() == null && node.getParent() != null;
    }

    /**
     * コンストラクタ
     * @param panel パネル
     * @param node 対象ノード
     * @param mode 分割方法(0: 後半を次の兄弟にする)
     * @param position 分割位置(テキストの先頭からの文字数)
     */
    public DivideNodeOp(TreeEditorPanel panel, TreeNode node, int mode, int position) {
        if(panel == null || node == null) {
            throw new IllegalArgumentException();
        }
        this.panel = panel;
        this.node = node;
        this.position = position;
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.op.NodeOp#execute()
     */
    public void execute() {
        String text = node.getText();
        TreeNode parent = node.getParent();
        TreeNode newNode = node.createNewNode();
        newNode.setNodeType(node.getNodeType());
        newNode.setText(text.substring(position));
        node.setText(text.substring(0, position));
        parent.add(parent.indexOf(node) + 1, newNode);
        CreateNodeOp.placeCaret(panel, newNode, 0);
    }
}
