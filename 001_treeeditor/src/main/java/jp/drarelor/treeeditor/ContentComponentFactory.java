package jp.drarelor.treeeditor;

import javax.swing.JComponent;

/**
 * ノードの内容とメタデータを表示するコンポーネントを作るファクトリ。
 */
public interface ContentComponentFactory {

    /**
     * ノード内容のコンポーネントを作る。
     * @param nodePanel ノードパネル。
     * @param editable キー操作を受け付けるか。
     * @param textEditable テキストを編集できるか。
     * @return コンポーネント。
     */
    JComponent create(TreeNodePanel nodePanel, boolean editable, boolean textEditable);

    /**
     * メタデータ列のコンポーネントを作る。
     * @param nodePanel ノードパネル。
     * @param metadataIndex 列番号。
     * @param editable キー操作を受け付けるか。
     * @param textEditable テキストを編集できるか。
     * @return コンポーネント。
     */
    JComponent createMetadata(TreeNodePanel nodePanel, int metadataIndex, boolean editable,
            boolean textEditable);

    /**
     * 作ったコンポーネントを破棄する。
     * @param comp コンポーネント。
     */
    void dispose(JComponent comp);
}
