/*
 * A window that owns one outline. start builds a TreeEditorPanel for a given or new model, adds
 * the menu bar from the injected context and shows the window. close asks about unsaved changes,
 * stores the window bounds in TreeEditorConfig, releases the panel and the model's data store, and
 * calls TreeEditor.exit. save and saveAs write through TreeNodeDataManager, clear the context's
 * changed flag and let setFile keep the title, current file and recent files in step. The panel
 * and file manager stay null until start has run, so the save methods depend on start having been
 * called first.
 */
package jp.drarelor.treeeditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.google.inject.Inject;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.updater.UpdateService;

/**
 * 1つの文書を編集するウィンドウ。
 */
public class TreeEditorFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /** アプリケーション名。 */
    private static final String TITLE = "ツリーエディター";

    /** コンテキスト(ウィンドウのインジェクターから注入される)。 */
    @Inject
    private TreeEditorContext context;

    /** アップデートサービス。 */
    private UpdateService updateService;

    /** リスナー。 */
    private ArrayList<TreeEditorFrameListener> listeners =
            new ArrayList<TreeEditorFrameListener>();

    /** 編集中のファイル(新規文書はnull)。 */
    private String currentFilename = null;

    /** ファイルマネージャー。 */
    private FileManager fileManager = null;

    /** アウトライン。 */
    private TreeEditorPanel panel = null;

    /**
     * ウィンドウを生成する。表示は {@link #start} で行う。
     * @param updateService アップデートサービス。
     */
    public TreeEditorFrame(UpdateService updateService) {
        if(updateService == null) {
            throw new IllegalArgumentException();
        }
        this.updateService = updateService;
        // Because the default close does nothing, the close button only goes through the listener
        // below, and close(true) can still cancel closing when the user cancels the save prompt.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(true);
            }
        });
    }

    /**
     * コンポーネントを含むウィンドウを取得する。ポップアップメニューは呼び出し元をたどる。
     * @param component コンポーネント。
     * @return ウィンドウ(なければnull)。
     */
    public static TreeEditorFrame getFrame(Component component) {
        Component c = component;
        while(c != null) {
            if(c instanceof TreeEditorFrame) {
                return (TreeEditorFrame)c;
            }
            // A popup menu is followed to its invoker, so a menu item inside a popup resolves to
            // the window of the component that opened the popup; when no window is found the walk
            // ends at null.
            c = (c instanceof JPopupMenu) ? ((JPopupMenu)c).getInvoker() : c.getParent();
        }
        return null;
    }

    public TreeEditorContext getContext() {
        return context;
    }

    public UpdateService getUpdateService() {
        return updateService;
    }

    public String getCurrentFilename() {
        return currentFilename;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public TreeEditorPanel getTreeEditorPanel() {
        return panel;
    }

    public void addTreeEditorFrameListener(TreeEditorFrameListener l) {
        if(l == null) {
            throw new IllegalArgumentException();
        }
        listeners.add(l);
    }

    /**
     * ノードのクリックをリスナーに知らせる。
     * @param node ノード。
     * @param e マウスイベント。
     */
    public void notifyMouseClicked(TreeNode node, MouseEvent e) {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).mouseClicked(this, node, e);
        }
    }

    /**
     * 文書のアウトラインとメニューを作ってウィンドウを表示し、リスナーに知らせる。
     * どのスレッドからも呼べる。
     * @param filename ファイル名(新規文書はnull)。
     * @param model モデル(nullならルートと空の子1つの新規文書)。
     * @param fileManager ファイルマネージャー(nullなら新しく作る)。
     * @param status 進捗(null可)。
     */
    public void start(final String filename, final TreeEditorModel model,
            final FileManager fileManager, final TaskStatus status) {
        // Off the event dispatch thread the method calls itself on that thread and waits, so the
        // caller returns only after the window is shown; an exception from inside is rethrown as a
        // RuntimeException wrapping its cause.
        if(! SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        start(filename, model, fileManager, status);
                    }
                });
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            } catch(InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            return;
        }
        if(status != null) {
            status.begin("ウィンドウを表示しています", 1, false);
        }
        // A given file manager is shared with the caller, otherwise this window gets its own, and
        // a new model's data store uses the same one.
        this.fileManager = (fileManager == null) ? new FileManager() : fileManager;
        TreeEditorModel m = model;
        // A new document gets a root and one child from createNewNode, so there is a row to focus
        // right away.
        if(m == null) {
            TreeNode root = new TreeNode();
            root.add(root.createNewNode());
            m = new TreeEditorModel(root, new DefaultDataStore(this.fileManager));
        }
        panel = new TreeEditorPanel(context, m);
        JScrollPane scroll = new JScrollPane(panel,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        getContentPane().add(scroll, BorderLayout.CENTER);
        // The context is filled by injection, so start needs a frame whose context has already
        // been injected.
        setJMenuBar(context.getComponentMaker().createMenuBar());
        setFile(filename);
        TreeEditorConfig config = TreeEditorConfig.getInstance();
        setBounds(config.getWindowX(), config.getWindowY(),
                config.getWindowWidth(), config.getWindowHeight());
        // The window is shown before focusing the first row, since focus requests only succeed for
        // components that are displayed.
        setVisible(true);
        if(m.getRootNode().getChildrenCount() > 0) {
            panel.setFocusedNode(m.getRootNode().getChild(0), true);
        }
        // 行のキャレットは後から自分の位置へスクロールさせるので、その後で先頭の行に戻す。
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                panel.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            }
        });
        if(status != null) {
            status.progress();
            status.end();
        }
        // Listeners are told last, after the window is visible and the first row has focus.
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).frameStarted(this);
        }
    }

    /**
     * ウィンドウを閉じる。最後のウィンドウならプログラムが終わる。
     * @param confirm trueなら、変更された文書を保存するか尋ねる。
     */
    public void close(boolean confirm) {
        // Yes saves, with saveAs when the document has no file yet, and a failed or cancelled save
        // stops the close; any answer other than No, including closing the dialog, also stops it.
        if(confirm && context.isChanged()) {
            int ret = JOptionPane.showConfirmDialog(this, "文書が変更されています。保存しますか?",
                    getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if(ret == JOptionPane.YES_OPTION) {
                if(! (currentFilename == null ? saveAs() : save(currentFilename))) {
                    return;
                }
            } else if(ret != JOptionPane.NO_OPTION) {
                return;
            }
        }
        // Only a visible window stores its bounds, so closing a window that was never started does
        // not overwrite the saved geometry.
        if(isVisible()) {
            TreeEditorConfig config = TreeEditorConfig.getInstance();
            Rectangle r = getBounds();
            config.setWindowX(r.x);
            config.setWindowY(r.y);
            config.setWindowWidth(r.width);
            config.setWindowHeight(r.height);
            saveConfig();
        }
        // The panel is null when start never ran, and the model's data store is released together
        // with it.
        if(panel != null) {
            panel.dispose();
            panel.getModel().getDataStore().dispose();
        }
        dispose();
        TreeEditor.exit(this);
    }

    /**
     * 文書をファイルに保存する(拡張子が.zipならZIP、それ以外はXML)。
     * @param path ファイル名。
     * @return 保存できたらtrue。
     */
    public boolean save(String path) {
        if(path == null) {
            throw new IllegalArgumentException();
        }
        try {
            // On failure the error is shown and false is returned, leaving the changed flag and
            // current file as they were, which also makes close stop.
            TreeNodeDataManager.save(panel.getModel(), path, new NullTaskStatus());
        } catch(IOException e) {
            new ExceptionDialog(e).show();
            return false;
        }
        context.setChanged(false);
        setFile(path);
        return true;
    }

    /**
     * ファイルを選んで文書を保存する。
     * @return 保存できたらtrue。
     */
    public boolean saveAs() {
        JFileChooser chooser = createFileChooser();
        if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        String path = chooser.getSelectedFile().getPath();
        // A name such as memo becomes memo.xml, while memo.zip or memo.xml is kept; the overwrite
        // check below runs on the final name.
        if(! TreeNodeDataManager.isXml(path) && ! TreeNodeDataManager.isZip(path)) {
            path += ".xml";
        }
        if(new File(path).exists() && JOptionPane.showConfirmDialog(this,
                path + " は既にあります。上書きしますか?", getTitle(),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        return save(path);
    }

    /**
     * 前回のファイルの場所から始まる、アウトラインのファイルを選ぶダイアログを作る。
     * @return ファイル選択ダイアログ。
     */
    public static JFileChooser createFileChooser() {
        JFileChooser chooser = new JFileChooser(TreeEditorConfig.getInstance().getDefaultFile());
        chooser.setFileFilter(new FileNameExtensionFilter("アウトライン (*.xml, *.zip)", "xml", "zip"));
        return chooser;
    }

    /**
     * 編集中のファイルを設定してタイトルを変え、最近使ったファイルに記録する。
     */
    private void setFile(String path) {
        // For plan.xml the title becomes plan.xml - ツリーエディター, and a null path gives the untitled
        // title without touching the recent files.
        currentFilename = path;
        if(path == null) {
            setTitle("無題 - " + TITLE);
            return;
        }
        setTitle(new File(path).getName() + " - " + TITLE);
        TreeEditorConfig config = TreeEditorConfig.getInstance();
        config.setLastFilePath(path);
        config.addRecentFile(path);
        saveConfig();
    }

    private void saveConfig() {
        try {
            // A failure to write the configuration is only shown in a dialog, so saving or closing
            // still goes on.
            TreeEditorConfig.getInstance().save();
        } catch(IOException e) {
            new ExceptionDialog(e).show();
        }
    }
}
