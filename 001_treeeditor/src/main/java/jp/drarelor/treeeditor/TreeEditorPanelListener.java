package jp.drarelor.treeeditor;

/**
 * TreeEditorPanelの変更を監視するリスナです。
 *
 * @see TreeEditorPanel
 */
public interface TreeEditorPanelListener {
    /**
     * TreeEditorPanelのフォーカスが変更された時に呼ばれます。
     * 
     * @param source 変更元のTreeEditorPanel
     * @param focusNode フォーカスされたノード(フォーカスがない場合はnull)
     */
    public void focusChanged(TreeEditorPanel source, TreeNode focusNode,
        int caretPosition);

    /**
     * ノードの選択範囲が変更された時に呼ばれます。
     * TreeEditorModelからもイベントが通知されるので、そちらと重複する事に注意してください
     * @param source 変更元のTreeEditorPanel
     */
    public void selectionChanged(TreeEditorPanel source);

    /**
     * このTreeEditorPanelに対応するTreeEditorModelが変更された時に呼ばれます。
     * 
     * @param source 変更元のTreeEditorPanel
     */
    public void modelChanged(TreeEditorPanel source);
}
