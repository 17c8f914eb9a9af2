/*
 * Implements Cut by reusing the helpers in CopyActionListener. Selected text is cut from the text
 * component. Otherwise the focused node is copied to the clipboard, focus moves to a neighbouring
 * row, and a RemoveNodeOp run through the frame's context removes the node.
 */
package jp.drarelor.treeeditor.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import jp.drarelor.treeeditor.FocusableContentComponent;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.TreeEditorKeyAdapter;
import jp.drarelor.treeeditor.TreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeUtil;
import jp.drarelor.treeeditor.op.RemoveNodeOp;

/**
 * 「切り取り」: 選択されたテキスト、選択がなければフォーカスのあるノードを子孫ごと切り取る。
 */
public class CutActionListener implements ActionListener {

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        JComponent c = CopyActionListener.getTarget(e);
        if(c == null) {
            return;
        }
        if(CopyActionListener.hasSelection(c)) {
            ((JTextComponent)c).cut();
            // The text area tells its node about changes through key events, so the cut is
            // followed by a synthetic key release.
            CopyActionListener.notifyTextChanged(c);
            return;
        }
        TreeEditorFrame frame = TreeEditorFrame.getFrame(c);
        TreeEditorPanel panel = frame.getTreeEditorPanel();
        TreeNode node = ((FocusableContentComponent)c).getNode();
        TreeNode[] nodes = new TreeNode[] { node };
        // || short-circuits, so copyNode runs only for a removable node; if the copy fails the
        // node is left in the tree.
        if(! RemoveNodeOp.isRemovable(panel, nodes) || ! CopyActionListener.copyNode(c)) {
            return;
        }
        // 削除の前に、上の行(なければ下の行)の末尾へキャレットを移す。
        TreeNode next = TreeNodeUtil.movePrevLineNode(node, true);
        // The row above is the previous sibling's last expanded descendant or else the parent;
        // only the first top-level node gets null, and then the row below is searched with
        // includeChild false so that the node's own children, which go with it, are skipped.
        if(next == null) {
            next = TreeNodeUtil.moveNextLineNode(node, false);
        }
        if(next != null) {
            panel.setFocusedNode(next, true);
            ((FocusableContentComponent)panel.getPanel(next).getContentComponent()).setCaretY(0, TreeEditorKeyAdapter.DIRECTION_BOTTOM);
        }
        frame.getContext().execute(new RemoveNodeOp(panel, nodes));
    }
}
