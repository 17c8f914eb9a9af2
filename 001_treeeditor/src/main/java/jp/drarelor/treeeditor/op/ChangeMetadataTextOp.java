package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードの拡張情報(カラム)のテキストを変更する操作。
 * <p>キャレットは編集中のテキストエリアにあるので動かさない。</p>
 */
public class ChangeMetadataTextOp implements NodeOp {

    /** 対象ノード */
    private TreeNode node;
    /** カラム番号 */
    private int metadataIndex;
    /** 新しいテキスト */
    private String newValue;

    /**
     * コンストラクタ
     * @param panel パネル
     * @param node 対象ノード
     * @param metadataIndex カラム番号
     * @param newValue 新しいテキスト
     * @param newPosition 新しいキャレット位置
     * @param oldValue 元のテキスト
     * @param oldPosition 元のキャレット位置
     */
    public ChangeMetadataTextOp(TreeEditorPanel panel, TreeNode node, int metadataIndex,
            String newValue, int newPosition, String oldValue, int oldPosition) {
        if(panel == null || node == null || newValue == null) {
            throw new IllegalArgumentException();
        }
        this.node = node;
        this.metadataIndex = metadataIndex;
        this.newValue = newValue;
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.op.NodeOp#execute()
     */
    public void execute() {
        node.setMetadataText(metadataIndex, newValue);
    }
}
