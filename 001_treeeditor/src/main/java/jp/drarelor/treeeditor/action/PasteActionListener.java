/*
 * Implements Paste. It checks the system clipboard contents through TransferableNode for the
 * clipboard context and lets the focused component's TransferableTypeSelector pick the data. If
 * the selector names a text area the data goes in there as a String. Otherwise it is turned into
 * nodes in the document's DataStore and inserted right after the focused node under the same
 * parent.
 */
package jp.drarelor.treeeditor.action;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.FocusableContentComponent;
import jp.drarelor.treeeditor.TransferableNode;
import jp.drarelor.treeeditor.TransferableTypeSelector;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * 「貼り付け」: コンポーネントのセレクターが選んだ形式で、テキストとしてカーソル位置に、
 * またはノードとしてフォーカスのあるノードの後に貼りつける。
 */
public class PasteActionListener implements ActionListener {

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        JComponent c = CopyActionListener.getTarget(e);
        if(c == null) {
            return;
        }
        // getContents(null) passes no requestor; contents that are not acceptable make the method
        // return without doing anything.
        Transferable trans = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        if(! TransferableNode.isAcceptable(TransferableNode.CONTEXT_CLIPBOARD, trans)) {
            return;
        }
        try {
            TransferableTypeSelector selector = ((FocusableContentComponent)c).createTypeSelector();
            Object data = TransferableNode.getTransferObject(trans, selector);
            // When no data is picked, nothing is pasted.
            if(data == null) {
                return;
            }
            JTextArea area = selector.getPasteTextArea();
            if(area != null) {
                // replaceSelection replaces the selected text, or inserts at the caret when
                // nothing is selected, and the synthetic key release then tells the node.
                area.replaceSelection((String)data);
                CopyActionListener.notifyTextChanged(area);
                return;
            }
            TreeEditorFrame frame = TreeEditorFrame.getFrame(c);
            TreeEditorModel model = frame.getTreeEditorPanel().getModel();
            TreeNode node = ((FocusableContentComponent)c).getNode();
            TreeNode[] nodes = TransferableNode.getTreeNode(node, data, frame.getFileManager(),
                    model.getDataStore(), new NullTaskStatus());
            if(nodes != null) {
                TreeNode parent = node.getParent();
                // indexOf + 1 puts the pasted nodes right after the focused node; for example, a
                // focused node at index 2 puts the first pasted node at index 3.
                frame.getTreeEditorPanel().insertNodes(parent, parent.indexOf(node) + 1, nodes);
            }
        } catch(Exception ex) {
            // Any exception from reading or converting the data is shown in a dialog and not
            // rethrown.
            new ExceptionDialog(ex).show();
        }
    }
}
