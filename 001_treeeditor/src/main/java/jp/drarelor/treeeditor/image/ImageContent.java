/*
 * Content of an image node. It keeps the original file name and the DataStore key of the image
 * bytes, and each byte operation goes through a store passed in by the caller. copy streams the
 * bytes from one store into another and returns a new content with the key that put returned, and
 * dispose removes the key from the given store.
 */
package jp.drarelor.treeeditor.image;

import java.io.IOException;
import java.io.InputStream;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.RichContent;

/**
 * 画像ノードの内容です。画像のバイト列は {@link DataStore} にキーで置かれます。
 */
public class ImageContent implements RichContent {
    /** 元のファイル名 */
    private String filename;
    /** データストアのキー */
    private String key;

    /**
     * コンストラクタ
     * @param filename 元のファイル名(例: image.png)
     * @param key データストア上のキー
     */
    public ImageContent(String filename, String key) {
        if (filename == null || key == null) {
            throw new IllegalArgumentException();
        }
        this.filename = filename;
        this.key = key;
    }

    /**
     * 元のファイル名を取得します。
     * @return ファイル名
     */
    public String getFilename() {
        return filename;
    }

    /**
     * 画像のバイト列を読むストリームを取得します。呼び出し側で閉じてください。
     * @param dataStore データストア
     * @return 入力ストリーム
     * @throws IOException 入出力エラー
     */
    public InputStream getInputStream(DataStore dataStore) throws IOException {
        if (dataStore == null) {
            throw new IllegalArgumentException();
        }
        return dataStore.getInputStream(key);
    }

    public RichContent copy(DataStore from, DataStore to) throws IOException {
        if (from == null || to == null) {
            throw new IllegalArgumentException();
        }
        InputStream in = from.getInputStream(key);
        try {
            // put reads the stream and returns the key it stored under; finally closes the source
            // stream even when put throws.
            return new ImageContent(filename, to.put(in));
        } finally {
            in.close();
        }
    }

    public void dispose(DataStore dataStore) {
        if (dataStore == null) {
            throw new IllegalArgumentException();
        }
        // Only this key in this store is removed; a content made by copy has its own key in its
        // own store.
        dataStore.remove(key);
    }
}
