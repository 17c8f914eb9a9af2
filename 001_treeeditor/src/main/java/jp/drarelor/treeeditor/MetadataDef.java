package jp.drarelor.treeeditor;

/**
 * 拡張情報カラムの定義(名前と幅)です。
 */
public class MetadataDef {
    /** カラム名 */
    private String name;
    /** カラム幅 */
    private int width;

    /**
     * コンストラクタ
     * @param name カラム名
     * @param width カラム幅(ピクセル)
     */
    public MetadataDef(String name, int width) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.width = width;
    }

    /**
     * カラム名を取得します。
     * @return カラム名
     */
    public String getName() {
        return name;
    }

    /**
     * カラム幅を取得します。
     * @return カラム幅
     */
    public int getWidth() {
        return width;
    }
}
