/*
 * Selects the default node flavors for any non-null transferable and offers no text area, so
 * pasting through this selector always inserts nodes and never text.
 */
package jp.drarelor.treeeditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JTextArea;

/**
 * 既定のフレーバーでノードとして貼りつけるセレクター。
 */
public class DefaultTransferableTypeSelector implements TransferableTypeSelector {

    /**
     * @see TransferableTypeSelector#selectType(Transferable)
     */
    public DataFlavor[] selectType(Transferable trans) {
        if(trans == null) {
            throw new IllegalArgumentException();
        }
        return TransferableNode.getDefaultFlavors();
    }

    /**
     * テキストとしては貼りつけないので常にnull。
     * @see TransferableTypeSelector#getPasteTextArea()
     */
    public JTextArea getPasteTextArea() {
        return null;
    }
}
