package jp.drarelor.treeeditor.js;

import java.io.File;

/**
 * 拡張用ディレクトリ ext の startup.js を実行するリスナー。
 */
public class ExtJSStartup extends JSStartup {

    /** 拡張用ディレクトリ */
    private static final File EXT_DIR = new File("ext");

    /**
     * コンストラクタ
     */
    public ExtJSStartup() {
        super(EXT_DIR);
    }
}
