/*
 * Keeps each stored byte stream in its own temporary file obtained from FileManager and hands out
 * string keys that map to those files. put copies a stream into a new file, getInputStream opens
 * that file again, and remove and dispose delete files through FileManager. Every public method is
 * synchronized on the instance, so the key counter and the map always change together.
 */
package jp.drarelor.treeeditor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * データを {@link FileManager} の一時ファイルに置くデータストアです。
 */
public class DefaultDataStore implements DataStore {
    /** ファイルマネージャ */
    private FileManager fileManager;
    /** キーと一時ファイルの対応 */
    private HashMap<String, File> files;
    /** 次に割り当てるキー番号 */
    private int nextKey;

    /**
     * コンストラクタ
     * @param fileManager ファイルマネージャ
     */
    public DefaultDataStore(FileManager fileManager) {
        if (fileManager == null) {
            throw new IllegalArgumentException();
        }
        this.fileManager = fileManager;
        this.files = new HashMap<String, File>();
        this.nextKey = 0;
    }

    public synchronized String put(InputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException();
        }
        File file = fileManager.createTempFile(".dat");
        try {
            // The temporary file already exists once it has been created, so REPLACE_EXISTING is
            // needed for the copy to write into it instead of failing.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy deletes the partial file and issues no key, so the map only ever holds
            // completed copies.
            fileManager.releaseTempFile(file);
            throw e;
        }
        // The first put returns d0 and the next d1; the counter only grows, so a key that was
        // removed is not handed out again.
        String key = "d" + (nextKey++);
        files.put(key, file);
        return key;
    }

    public synchronized InputStream getInputStream(String key) throws IOException {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        File file = files.get(key);
        if (file == null) {
            throw new FileNotFoundException(key);
        }
        // Each call opens a new stream on the same file, so several readers can be open at once
        // and each must be closed by its caller.
        return new BufferedInputStream(new FileInputStream(file));
    }

    public synchronized void remove(String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        File file = files.remove(key);
        if (file != null) {
            fileManager.releaseTempFile(file);
        }
    }

    public synchronized void dispose() {
        File[] list = files.values().toArray(new File[files.size()]);
        for (int i = 0; i < list.length; i++) {
            fileManager.releaseTempFile(list[i]);
        }
        files.clear();
    }
}
