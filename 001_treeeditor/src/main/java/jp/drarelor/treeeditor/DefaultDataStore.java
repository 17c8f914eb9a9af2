package jp.drarelor.treeeditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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
        if (files == null) {
            throw new IllegalStateException();
        }
        File file = fileManager.createTempFile(".dat");
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            out.close();
            out = null;
        } catch (IOException e) {
            TreeNodeDataManager.close(out);
            fileManager.releaseTempFile(file);
            throw e;
        }
        String key = "d" + (nextKey++);
        files.put(key, file);
        return key;
    }

    public synchronized InputStream getInputStream(String key) throws IOException {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        File file = (files == null) ? null : files.get(key);
        if (file == null) {
            throw new FileNotFoundException(key);
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    public synchronized void remove(String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        if (files == null) {
            return;
        }
        File file = files.remove(key);
        if (file != null) {
            fileManager.releaseTempFile(file);
        }
    }

    public synchronized void dispose() {
        if (files == null) {
            return;
        }
        ArrayList<File> list = new ArrayList<File>(files.values());
        files = null;
        for (int i = 0; i < list.size(); i++) {
            fileManager.releaseTempFile(list.get(i));
        }
    }
}
