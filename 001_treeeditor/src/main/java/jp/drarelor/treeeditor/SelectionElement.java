package jp.drarelor.treeeditor;

/**
 * ノードの選択表示1つ分(作者名と色)です。
 */
public class SelectionElement {
    /** 作者名(null なら枠のみ) */
    private String author;
    /** 背景色(RGB) */
    private int background;
    /** 前景色(RGB) */
    private int foreground;

    /**
     * コンストラクタ
     * @param author 作者名(null なら枠のみ表示)
     * @param background 枠と名前欄の色(RGB)
     * @param foreground 名前の色(RGB)
     */
    public SelectionElement(String author, int background, int foreground) {
        this.author = author;
        this.background = background;
        this.foreground = foreground;
    }

    public String getAuthor() {
        return author;
    }

    public int getBackground() {
        return background;
    }

    public int getForeground() {
        return foreground;
    }
}
