package jp.drarelor.treeeditor;

/**
 * ノードの拡張情報(カラム1つ分のテキスト)です。
 * 変更は {@link TreeNode#setMetadataText(int, String)} で行います。
 */
public class Metadata {
    /** テキスト */
    private String text;

    /**
     * コンストラクタ
     * @param text テキスト
     */
    Metadata(String text) {
        if (text == null) {
            throw new IllegalArgumentException();
        }
        this.text = text;
    }

    /**
     * テキストを取得します。
     * @return テキスト
     */
    public String getText() {
        return text;
    }

    /**
     * テキストを設定します。
     * @param text テキスト
     */
    void setText(String text) {
        this.text = text;
    }
}
