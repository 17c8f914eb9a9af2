/*
 * Task that loads a tree file into a given frame while a progress dialog shows its status. run
 * splits the status into steps sub-tasks and builds a DataStore over the given or a new
 * FileManager. It refuses a path another window already has open, loads the model with sub-task 0
 * and starts the frame with sub-task 1. opened becomes true only after start returns, and the
 * store is disposed on every path that does not reach the frame.
 */
package jp.drarelor.treeeditor.action;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.Task;
import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.DefaultDataStore;
import jp.drarelor.treeeditor.FileManager;
import jp.drarelor.treeeditor.TreeEditor;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.widget.DialogUtils;

/**
 * ファイルを読み込んで、ウィンドウに表示するタスク。
 * 既に他のウィンドウで開かれているか、読めなければエラーを表示し、{@link #isOpened()} はfalseのままになる。
 */
public class LoadTask implements Task {

    /** 進捗の段階数。 */
    private int steps;

    /** 表示するウィンドウ。 */
    private TreeEditorFrame frame;

    /** ファイル名。 */
    private String path;

    /** ファイルマネージャー(nullなら新しく作る)。 */
    private FileManager fileManager;

    /** 開けたか。 */
    private volatile boolean opened = false;

    /**
     * タスクを生成する。
     * @param steps 進捗の段階数(読み込み、表示の2以上)。
     * @param frame 表示するウィンドウ。
     * @param path ファイル名。
     * @param fileManager ファイルマネージャー(null可)。
     */
    public LoadTask(int steps, TreeEditorFrame frame, String path, FileManager fileManager) {
        if(frame == null || path == null) {
            throw new IllegalArgumentException();
        }
        this.steps = steps;
        this.frame = frame;
        this.path = path;
        this.fileManager = fileManager;
    }

    public String getName() {
        return "ファイルを開いています";
    }

    /**
     * @see Task#run(TaskStatus)
     */
    public void run(TaskStatus status) {
        TaskStatus[] subTasks = status.beginSubTask(path + " を読み込んでいます", steps);
        // OpenActionListener.open always passes null, so each window it opens gets its own
        // FileManager.
        FileManager fm = (fileManager == null) ? new FileManager() : fileManager;
        DataStore dataStore = new DefaultDataStore(fm);
        try {
            if(TreeEditor.isOpened(frame, path)) {
                // The store is not used on this path, so it is freed before the early return.
                dataStore.dispose();
                DialogUtils.showErrorMessageDialog(frame, path + " は既に開かれています。");
                return;
            }
            TreeEditorModel model = TreeNodeDataManager.load(fm, path, dataStore, subTasks[0]);
            frame.start(path, model, fm, subTasks[1]);
            // opened is volatile, so the caller that reads isOpened sees this write from whichever
            // thread ran the task.
            opened = true;
        } catch(Exception e) {
            dataStore.dispose();
            // The original exception stays as the cause, and its message is added after the path.
            new ExceptionDialog(new Exception(path + " を開けませんでした: " + e.getMessage(), e)).show();
        } finally {
            // end runs on success, on the already-open return and on failure, so the status is
            // closed on every exit.
            status.end();
        }
    }

    /**
     * ファイルを開けたかを取得する。
     * @return 開けたらtrue。
     */
    public boolean isOpened() {
        return opened;
    }
}
