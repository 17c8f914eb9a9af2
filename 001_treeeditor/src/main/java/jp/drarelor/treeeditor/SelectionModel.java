package jp.drarelor.treeeditor;

import java.util.Map;

/**
 * どのノードにどの選択表示を出すかを保持します。
 * <p>選択を変えるときは新しいモデルを
 * {@link TreeEditorModel#setSelectionModel(SelectionModel)} に設定します。</p>
 */
public class SelectionModel {
    /** ノードと選択表示 */
    private Map<TreeNode, SelectionElement> selections;

    /**
     * コンストラクタ
     * @param selections ノードと選択表示の対応
     */
    public SelectionModel(Map<TreeNode, SelectionElement> selections) {
        if (selections == null) {
            throw new IllegalArgumentException();
        }
        this.selections = selections;
    }

    /**
     * ノードの選択表示を取得します。
     * @param node ノード
     * @return 選択表示(選択されていなければ null)
     */
    public SelectionElement getSelection(TreeNode node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        return selections.get(node);
    }
}
