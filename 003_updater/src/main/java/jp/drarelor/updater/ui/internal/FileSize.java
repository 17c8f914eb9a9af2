/*
 * Formats a byte count as megabytes with two decimals, e.g. 1572864 gives "1.50", using the
 * default locale's decimal separator.
 */
package jp.drarelor.updater.ui.internal;

/**
 * ファイルサイズの表示。
 * <p>
 * {@link #toString()}はメガバイト単位の数値（小数点以下2桁）を返す。単位は付けない。
 *
 */
public class FileSize {

    private long value;

    /**
     * @param value バイト数
     */
    public FileSize(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("%.2f", value / (1024d * 1024d));
    }
}
