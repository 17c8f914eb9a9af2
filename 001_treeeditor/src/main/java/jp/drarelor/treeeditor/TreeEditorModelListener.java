package jp.drarelor.treeeditor;

import java.util.EventListener;

/**
 * {@link TreeEditorModel} の変更を受け取るリスナです。
 */
public interface TreeEditorModelListener extends EventListener {
    /**
     * 選択モデルが変更された時に呼ばれます。
     * @param source 変更元のモデル
     * @param selectionModel 新しい選択モデル(null の場合は選択なし)
     */
    public void selectionModelChanged(TreeEditorModel source, SelectionModel selectionModel);
}
