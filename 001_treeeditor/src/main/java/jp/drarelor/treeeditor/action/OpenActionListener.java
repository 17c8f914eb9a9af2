/*
 * Implements Open: a file chooser picks a path, and open loads it into a new window through a
 * LoadTask shown in a progress dialog. The recent-files action also calls open.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import com.google.inject.Inject;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.ProgressDialog;
import jp.drarelor.treeeditor.TreeEditor;
import jp.drarelor.treeeditor.TreeEditorFrame;

/**
 * 「開く」: ファイルを選んで新しいウィンドウで開く。
 */
public class OpenActionListener implements ActionListener {

    /** ウィンドウ。 */
    @Inject
    private TreeEditorFrame frame;

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = TreeEditorFrame.createFileChooser();
        if(chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            open(frame, chooser.getSelectedFile().getPath());
        }
    }

    /**
     * ファイルを新しいウィンドウで開く。既にどこかのウィンドウで開かれていれば、読み込みのタスクが断る。
     * @param frame 呼び出し元のウィンドウ。
     * @param path ファイル名。
     */
    static void open(TreeEditorFrame frame, String path) {
        try {
            // The path is turned into its canonical form before it reaches LoadTask, and a failure
            // here stops the open before any window is created.
            path = new File(path).getCanonicalPath();
        } catch(IOException e) {
            new ExceptionDialog(e).show();
            return;
        }
        TreeEditorFrame newFrame = TreeEditor.createNewFrame(frame.getUpdateService());
        LoadTask task = new LoadTask(2, newFrame, path, null);
        // isOpened is read as soon as start returns; a new window that the task did not fill is
        // closed with false.
        new ProgressDialog(frame).start(task);
        if(! task.isOpened()) {
            newFrame.close(false);
        }
    }
}
