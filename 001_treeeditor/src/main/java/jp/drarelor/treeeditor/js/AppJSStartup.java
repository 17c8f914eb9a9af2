package jp.drarelor.treeeditor.js;

import java.io.File;

/**
 * アプリケーションディレクトリの startup.js を実行するリスナー。
 */
public class AppJSStartup extends JSStartup {

    /**
     * コンストラクタ
     * @param appDir アプリケーションのディレクトリ
     */
    public AppJSStartup(File appDir) {
        super(appDir);
    }
}
