/*
 * Runs a directory's startup.js with Rhino when a tree editor window starts, and later forwards
 * node clicks to the script's mouseClicked function. frameStarted evaluates the script in a fresh
 * scope that holds the window as frame. It keeps that scope only if evaluation succeeds, and
 * mouseClicked does nothing until then. Both entry points share one lazily built class loader over
 * the directory's jar files. That loader is installed as the context's application class loader
 * before any script code runs. Errors from reading or running the script are shown in an exception
 * dialog rather than thrown.
 */
package jp.drarelor.treeeditor.js;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.TreeEditorFrameListener;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeDataManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * ウィンドウの開始時に、ディレクトリの startup.js を実行するリスナー。
 * <p>スクリプトには変数 {@code frame} としてウィンドウが渡され、ディレクトリ内の
 * jarファイルがクラスパスに加わる。スクリプトが関数 {@code mouseClicked(node, event)}
 * を定義していれば、ノードがクリックされたときに呼ばれる。</p>
 */
public class JSStartup implements TreeEditorFrameListener {

    /** スクリプトのファイル名 */
    private static final String STARTUP_SCRIPT = "startup.js";

    /** クリック時に呼ぶ関数の名前 */
    private static final String MOUSE_CLICKED = "mouseClicked";

    /** スクリプトのディレクトリ */
    private File dir;

    /** スクリプトのクラスローダー */
    private ClassLoader loader;

    /** スクリプトの実行結果のスコープ。未実行ならnull */
    private Scriptable scope;

    /**
     * コンストラクタ
     * @param dir startup.js とjarファイルを置くディレクトリ
     */
    public JSStartup(File dir) {
        if(dir == null) {
            throw new IllegalArgumentException();
        }
        this.dir = dir;
        this.loader = null;
        this.scope = null;
    }

    /**
     * ディレクトリを取得します。
     * @return ディレクトリ
     */
    public File getDirectory() {
        return dir;
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.TreeEditorFrameListener#frameStarted(jp.drarelor.treeeditor.TreeEditorFrame)
     */
    public void frameStarted(TreeEditorFrame frame) {
        if(frame == null) {
            throw new IllegalArgumentException();
        }
        // Without a startup.js file the listener stays inert: scope remains null, so later clicks
        // are ignored.
        File script = new File(dir, STARTUP_SCRIPT);
        if(!script.isFile()) {
            return;
        }
        // Context.enter binds a Rhino context to the current thread, and the Context.exit in the
        // finally block must pair with it on every path.
        Context cx = Context.enter();
        Reader reader = null;
        try {
            cx.setApplicationClassLoader(getClassLoader());
            // アプリケーションクラスローダーの設定後に作ることで、Packagesからjarのクラスが見える
            Scriptable newScope = cx.initStandardObjects();
            ScriptableObject.putProperty(newScope, "frame",
                    Context.javaToJS(frame, newScope));
            reader = new InputStreamReader(new FileInputStream(script), "UTF-8");
            cx.evaluateReader(newScope, reader, script.getPath(), 1, null);
            // Assigned only after evaluation returns, so a script that throws leaves scope null
            // and mouseClicked skips it.
            scope = newScope;
        } catch(Exception e) {
            ExceptionDialog.showDialogOnEventDispatchThread(e);
        } finally {
            TreeNodeDataManager.close(reader);
            Context.exit();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.TreeEditorFrameListener#mouseClicked(jp.drarelor.treeeditor.TreeEditorFrame, jp.drarelor.treeeditor.TreeNode, java.awt.event.MouseEvent)
     */
    public void mouseClicked(TreeEditorFrame frame, TreeNode node, MouseEvent e) {
        if(scope == null) {
            return;
        }
        // The function is looked up on every click, so a script can redefine or delete
        // mouseClicked while running; any value that is not a function is ignored.
        Object fn = ScriptableObject.getProperty(scope, MOUSE_CLICKED);
        if(!(fn instanceof Function)) {
            return;
        }
        Context cx = Context.enter();
        try {
            // A new context is entered for each call, so the jar class loader must be set again
            // before classes are loaded inside the handler.
            cx.setApplicationClassLoader(getClassLoader());
            ((Function)fn).call(cx, scope, scope, new Object[] {
                    Context.javaToJS(node, scope), Context.javaToJS(e, scope) });
        } catch(Exception ex) {
            ExceptionDialog.showDialogOnEventDispatchThread(ex);
        } finally {
            Context.exit();
        }
    }

    /**
     * ディレクトリ内のjarファイルを読むクラスローダーを取得します。
     * @return クラスローダー
     * @throws MalformedURLException jarファイルのURLを作れない場合
     */
    private synchronized ClassLoader getClassLoader() throws MalformedURLException {
        // Built once and cached; the method is synchronized, so concurrent first calls cannot
        // build two loaders.
        if(loader != null) {
            return loader;
        }
        File[] jars = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
            }
        });
        URL[] urls = new URL[jars.length];
        for(int i = 0; i < urls.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        // The parent is this class's own loader, so jar classes can see the editor's classes; with
        // no jars the loader only delegates.
        loader = new URLClassLoader(urls, JSStartup.class.getClassLoader());
        return loader;
    }
}
