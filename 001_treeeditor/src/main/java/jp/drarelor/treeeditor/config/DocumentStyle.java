/*
 * Holds the metadata column definitions of a document style. The no-argument constructor gives an
 * empty array and null is rejected, so getMetadataDefs never returns null; the array is stored and
 * returned as it is.
 */
package jp.drarelor.treeeditor.config;

import jp.drarelor.treeeditor.MetadataDef;

/**
 * 文書のスタイル(拡張情報カラムの定義)です。
 */
public class DocumentStyle {
    /** 拡張情報カラム */
    private MetadataDef[] metadataDefs;

    /**
     * 拡張情報カラムの無いスタイルを作成します。
     */
    public DocumentStyle() {
        this(new MetadataDef[0]);
    }

    /**
     * コンストラクタ
     * @param metadataDefs 拡張情報カラム
     */
    public DocumentStyle(MetadataDef[] metadataDefs) {
        if (metadataDefs == null) {
            throw new IllegalArgumentException();
        }
        this.metadataDefs = metadataDefs;
    }

    /**
     * 拡張情報カラムを取得します。
     * @return カラム定義の配列(無い場合は空)
     */
    public MetadataDef[] getMetadataDefs() {
        return metadataDefs;
    }
}
