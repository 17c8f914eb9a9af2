/*
 * Implements Copy and holds helpers that Cut and Paste share. actionPerformed uses getTarget to
 * find the content component, copies selected text through Swing, and otherwise deep-copies the
 * component's node into a new DataStore and puts it on the system clipboard as a TransferableNode.
 * The clipboard owner callback disposes both the transferable and that store when other contents
 * replace them.
 */
package jp.drarelor.treeeditor.action;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.DefaultDataStore;
import jp.drarelor.treeeditor.FocusableContentComponent;
import jp.drarelor.treeeditor.TransferableNode;
import jp.drarelor.treeeditor.TreeEditorFrame;
import jp.drarelor.treeeditor.TreeNode;

/**
 * 「コピー」: 選択されたテキスト、選択がなければフォーカスのあるノードを子孫ごとコピーする。
 */
public class CopyActionListener implements ActionListener {

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        JComponent c = getTarget(e);
        if(c == null) {
            return;
        }
        // Selected text wins; the node itself is copied only when the selection is empty, that is,
        // when start equals end.
        if(hasSelection(c)) {
            ((JTextComponent)c).copy();
            return;
        }
        copyNode(c);
    }

    /**
     * 操作対象のコンポーネントを取得する。イベント元でなければフォーカスのあるコンポーネント。
     * @param e イベント。
     * @return 対象(ノード内容のコンポーネントでなければnull)。
     */
    static JComponent getTarget(ActionEvent e) {
        Object c = e.getSource();
        // When the source is not a content component, such as a menu item, the permanent focus
        // owner is used, since it stays on the content component while a menu briefly takes focus.
        if(! (c instanceof FocusableContentComponent)) {
            c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        }
        // The component must also sit inside a TreeEditorFrame, because copy and cut get the panel
        // and file manager from that frame.
        if(c instanceof FocusableContentComponent && c instanceof JComponent
                && TreeEditorFrame.getFrame((JComponent)c) != null) {
            return (JComponent)c;
        }
        return null;
    }

    /**
     * テキストが選択されているかを取得する。
     */
    static boolean hasSelection(JComponent c) {
        return c instanceof JTextComponent
                && ((JTextComponent)c).getSelectionStart() != ((JTextComponent)c).getSelectionEnd();
    }

    /**
     * テキストエリアはキーとフォーカスのイベントでテキストの変更をノードへ知らせるので、
     * メニューからの切り取りや貼り付けの後にもキーを離したイベントを送って、すぐに知らせる。
     * @param c テキストを変えたコンポーネント。
     */
    static void notifyTextChanged(JComponent c) {
        // The synthetic KEY_RELEASED uses VK_UNDEFINED and CHAR_UNDEFINED, so it stands for no
        // real key and only triggers the component's key listeners.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * コンポーネントのノードを子孫ごと複製して、クリップボードに置く。
     * @param c ノード内容のコンポーネント。
     * @return 置けたらtrue。
     */
    static boolean copyNode(JComponent c) {
        TreeEditorFrame frame = TreeEditorFrame.getFrame(c);
        TreeNode node = ((FocusableContentComponent)c).getNode();
        // The copy gets its own store, separate from the document's, so what is on the clipboard
        // does not depend on the document's keys.
        final DataStore dataStore = new DefaultDataStore(frame.getFileManager());
        try {
            // Content bytes are copied from the document's store into the new one, and this step
            // can throw IOException.
            TreeNode copy = node.copyNode(frame.getTreeEditorPanel().getModel().getDataStore(),
                    dataStore, new NullTaskStatus());
            final TransferableNode trans = new TransferableNode(frame.getFileManager(),
                    new TreeNode[] { copy }, dataStore);
            // From here on the clipboard owns trans and dataStore, and lostOwnership frees both
            // once another copy replaces them.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans,
                    new ClipboardOwner() {
                public void lostOwnership(Clipboard clipboard, Transferable contents) {
                    trans.dispose();
                    dataStore.dispose();
                }
            });
            return true;
        } catch(IOException e) {
            // Nothing reached the clipboard, so the new store is freed here instead of in
            // lostOwnership.
            dataStore.dispose();
            new ExceptionDialog(e).show();
            return false;
        }
    }
}
