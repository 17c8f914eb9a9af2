/*
 * Implements Save As by always calling saveAs on the injected frame, while SaveActionListener
 * calls it only when no filename is set.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.google.inject.Inject;

import jp.drarelor.treeeditor.TreeEditorFrame;

/**
 * 「名前を付けて保存」: ファイルを選んで保存する。
 */
public class SaveAsActionListener implements ActionListener {

    /** ウィンドウ。 */
    @Inject
    private TreeEditorFrame frame;

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        frame.saveAs();
    }
}
