/*
 * Handles the close command by calling close(true) on the injected frame, so the window decides
 * whether to ask about unsaved changes; elsewhere close(false) is used for a window whose load
 * failed.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.google.inject.Inject;

import jp.drarelor.treeeditor.TreeEditorFrame;

/**
 * 「閉じる」: 変更があれば保存するか尋ねて、ウィンドウを閉じる。
 */
public class CloseActionListener implements ActionListener {

    /** ウィンドウ。 */
    @Inject
    private TreeEditorFrame frame;

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        frame.close(true);
    }
}
