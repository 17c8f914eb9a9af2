package jp.drarelor.treeeditor;

import java.io.IOException;
import java.io.InputStream;

/**
 * コンテンツのバイト列(画像など)をキーで保持するデータストアです。
 */
public interface DataStore {
    /**
     * ストリームを最後まで読み込んで保持します。ストリームは閉じません。
     * @param in 入力ストリーム
     * @return 保持したデータのキー
     * @throws IOException 入出力エラー
     */
    public String put(InputStream in) throws IOException;

    /**
     * 保持しているデータを読み出すストリームを取得します。
     * @param key キー
     * @return 入力ストリーム(呼び出し側で閉じること)
     * @throws IOException キーが無い場合、入出力エラー
     */
    public InputStream getInputStream(String key) throws IOException;

    /**
     * データを解放します。キーが無い場合は何もしません。
     * @param key キー
     */
    public void remove(String key);

    /**
     * すべてのデータを解放します。以後は使用できません。
     */
    public void dispose();
}
