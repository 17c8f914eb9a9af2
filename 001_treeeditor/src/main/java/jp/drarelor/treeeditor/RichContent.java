package jp.drarelor.treeeditor;

import java.io.IOException;

/**
 * テキスト以外のノード内容です。内容のバイト列は {@link DataStore} に置かれます。
 */
public interface RichContent {
    /**
     * 別のデータストアへ内容を複製します。
     * @param from 複製元のデータストア
     * @param to 複製先のデータストア
     * @return 複製された内容
     * @throws IOException 入出力エラー
     */
    public RichContent copy(DataStore from, DataStore to) throws IOException;

    /**
     * データストアから内容を解放します。
     * @param dataStore データストア
     */
    public void dispose(DataStore dataStore);
}
