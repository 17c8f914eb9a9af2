package jp.drarelor.treeeditor;

import java.io.File;
import java.io.IOException;

/**
 * 一時ファイルを管理します。作成した一時ファイルは終了時にも削除されます。
 */
public class FileManager {
    /** ファイル名の最大長 */
    private static final int MAX_NAME_LENGTH = 32;

    /**
     * ノードを保存するための一時ファイル(.xml)を作成します。
     * ファイル名はノードのテキストの先頭行から作ります。
     * @param node ノード
     * @return 一時ファイル
     * @throws IOException 作成できない場合
     */
    public File createTempFile(TreeNode node) throws IOException {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        String name = node.getText().split("\r?\n|\r", 2)[0].trim();
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        return createFile(name + "_", ".xml");
    }

    /**
     * データ保持用の一時ファイルを作成します。
     * @param suffix 拡張子(例: ".dat")
     * @return 一時ファイル
     * @throws IOException 作成できない場合
     */
    public File createTempFile(String suffix) throws IOException {
        if (suffix == null) {
            throw new IllegalArgumentException();
        }
        return createFile("treeeditor", suffix);
    }

    /**
     * 一時ファイルを解放(削除)します。
     * @param file 一時ファイル
     */
    public void releaseTempFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        file.delete();
    }

    /**
     * 一時ファイルを作成します。
     * @param prefix 接頭辞
     * @param suffix 接尾辞
     * @return 一時ファイル
     * @throws IOException 作成できない場合
     */
    private File createFile(String prefix, String suffix) throws IOException {
        // File.createTempFile requires a prefix of at least three characters.
        while (prefix.length() < 3) {
            prefix = prefix + "_";
        }
        File file = File.createTempFile(prefix, suffix);
        file.deleteOnExit();
        return file;
    }
}
