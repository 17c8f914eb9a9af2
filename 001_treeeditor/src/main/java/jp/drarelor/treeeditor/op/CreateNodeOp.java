package jp.drarelor.treeeditor.op;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodePanel;

/**
 * ノードの次に、指定したノードタイプの空の兄弟ノードを追加する操作。
 * <p>追加したノードの先頭にキャレットを置く。</p>
 */
public class CreateNodeOp implements NodeOp {

    /** パネル */
    private TreeEditorPanel panel;
    /** 基準ノード */
    private TreeNode node;
    /** ノードタイプ */
    private int nodeType;

    /**
     * ノードを追加できるかを判定します。
     * @param node 基準ノード
     * @param mode 追加位置(0: 次の兄弟)
     * @return 追加できるなら true
     */
    public static boolean isAddible(TreeNode node, int mode) {
        if(node == null) {
            throw new IllegalArgumentException();
        }
        // 親の無いノード(ルート)には兄弟を作れない
        return mode == 0 && node.getParent() != null;
    }

    /**
     * コンストラクタ
     * @param panel パネル
     * @param node 基準ノード
     * @param mode 追加位置(0: 次の兄弟)
     * @param nodeType 追加するノードのノードタイプ
     */
    public CreateNodeOp(TreeEditorPanel panel, TreeNode node, int mode, int nodeType) {
        if(panel == null || node == null) {
            throw new IllegalArgumentException();
        }
        this.panel = panel;
        this.node = node;
        this.nodeType = nodeType;
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.op.NodeOp#execute()
     */
    public void execute() {
        TreeNode parent = node.getParent();
        TreeNode newNode = node.createNewNode();
        newNode.setNodeType(nodeType);
        parent.add(parent.indexOf(node) + 1, newNode);
        placeCaret(panel, newNode, 0);
    }

    /**
     * ノードの内容コンポーネントのキャレット位置を取得します。
     * @param panel パネル
     * @param node ノード
     * @return キャレット位置(テキストでない場合や行が無い場合は0)
     */
    static int getCaretPosition(TreeEditorPanel panel, TreeNode node) {
        TreeNodePanel nodePanel = panel.getPanel(node);
        if(nodePanel == null) {
            return 0;
        }
        JComponent comp = nodePanel.getContentComponent();
        if(!(comp instanceof JTextComponent)) {
            return 0;
        }
        return ((JTextComponent)comp).getCaretPosition();
    }

    /**
     * ノードにフォーカスを移し、内容コンポーネントのキャレットを指定位置に置きます。
     * @param panel パネル
     * @param node ノード
     * @param position キャレット位置(テキストの長さを超える場合は末尾)
     */
    static void placeCaret(TreeEditorPanel panel, TreeNode node, int position) {
        panel.setFocusedNode(node, true);
        TreeNodePanel nodePanel = panel.getPanel(node);
        if(nodePanel == null) {
            return;
        }
        JComponent comp = nodePanel.getContentComponent();
        if(comp instanceof JTextComponent) {
            JTextComponent text = (JTextComponent)comp;
            text.setCaretPosition(Math.min(position, text.getDocument().getLength()));
        }
    }
}
