/*
 * Implements the recent-files command. It reads the list from the config, shows it newest first in
 * a selection dialog and opens the chosen path through OpenActionListener.open.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JOptionPane;

import com.google.inject.Inject;

import jp.drarelor.treeeditor.TreeEditorConfig;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.config.RecentFile;

/**
 * 「最近使ったファイル」: 最近のファイルを新しい順に示し、選んだものを開く。
 */
public class RecentFilesActionListener implements ActionListener {

    /** ウィンドウ。 */
    @Inject
    private TreeEditorFrame frame;

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        List<RecentFile> files = TreeEditorConfig.getInstance().getRecentFiles();
        if(files.isEmpty()) {
            JOptionPane.showMessageDialog(frame, "最近使ったファイルはありません。");
            return;
        }
        String[] paths = new String[files.size()];
        for(int i = 0; i < paths.length; i++) {
            // The stored list is read from the end, so with 3 entries paths[0] is entry 2,
            // paths[2] is entry 0, and paths[0] is preselected.
            paths[i] = files.get(files.size() - 1 - i).getPath();
        }
        Object path = JOptionPane.showInputDialog(frame, "開くファイルを選んでください。",
                "最近使ったファイル", JOptionPane.QUESTION_MESSAGE, null, paths, paths[0]);
        // null means the dialog was cancelled.
        if(path != null) {
            OpenActionListener.open(frame, (String)path);
        }
    }
}
