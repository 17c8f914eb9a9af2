/*
 * Wraps any ActionListener in a Swing Action so it can be bound in key maps. actionPerformed
 * passes each event unchanged to the wrapped listener, and the constructor rejects a null
 * listener.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * アクションリスナーをキーマップなどで使えるアクションにする。
 */
public class TreeEditorAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** 処理するリスナー。 */
    private ActionListener listener;

    /**
     * アクションを生成する。
     * @param listener 処理するリスナー。
     */
    public TreeEditorAction(ActionListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        listener.actionPerformed(e);
    }
}
