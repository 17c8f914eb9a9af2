package jp.drarelor.treeeditor;

/**
 * フォーカスを受け取るノード内容のコンポーネント。
 */
public interface FocusableContentComponent {

    /**
     * 選択情報を設定する。
     * @param selection 選択情報(選択されていなければnull)。
     */
    void setSelection(SelectionElement selection);

    /**
     * 横位置からキャレットを置く。
     * @param cursorX X座標。
     * @param direction 受け入れ位置。0=先頭行、1=末尾行。
     */
    void setCaretX(int cursorX, int direction);

    /**
     * 縦位置からキャレットを置く。
     * @param cursorY Y座標。
     * @param direction 受け入れ位置。0=先頭、1=末尾。
     */
    void setCaretY(int cursorY, int direction);

    /**
     * 貼りつけ形式を選択するセレクターを生成する。
     * @return セレクター。
     */
    TransferableTypeSelector createTypeSelector();

    /**
     * 対象ノードを取得する。
     * @return ノード。
     */
    TreeNode getNode();

    /**
     * アウトライン内でのこのコンポーネントのX座標を取得する。
     * @return X座標。
     */
    int getIndentWidth();

    /**
     * 編集可能かを取得する。
     * @return 編集可能ならtrue。
     */
    boolean isEditable();
}
