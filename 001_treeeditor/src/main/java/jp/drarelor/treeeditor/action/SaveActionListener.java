/*
 * Implements Save: a window with no current filename goes through saveAs, and any other window
 * saves straight to its current filename.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.google.inject.Inject;

import jp.drarelor.treeeditor.TreeEditorFrame;

/**
 * 「保存」: 編集中のファイルに保存する。新規文書なら名前を付けて保存する。
 */
public class SaveActionListener implements ActionListener {

    /** ウィンドウ。 */
    @Inject
    private TreeEditorFrame frame;

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        if(frame.getCurrentFilename() == null) {
            frame.saveAs();
        } else {
            frame.save(frame.getCurrentFilename());
        }
    }
}
