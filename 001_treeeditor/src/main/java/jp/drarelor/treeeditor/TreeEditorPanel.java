/*
 * Lays out one model as TreeNodePanel rows under a root panel that has no row, and keeps an
 * identity map from each node to its row panel, filled through register and unregister. Node
 * insertion goes through the context so the document is marked changed, then focus moves to the
 * last inserted node and panel listeners receive focusChanged. When the model's selection model
 * changes, every registered row is updated and listeners receive selectionChanged. As a Scrollable
 * it always follows the viewport width and takes its height from the root panel at that width, and
 * a DropHandler on the panel itself appends dropped nodes to the end of the root.
 */
package jp.drarelor.treeeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.text.JTextComponent;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.op.NodeOp;

/**
 * 1つの {@link TreeEditorModel} のアウトライン。
 * ルートノードは行を持たず、その子が最上位の行になる。
 */
public class TreeEditorPanel extends JPanel implements Scrollable, TreeEditorModelListener {

    private static final long serialVersionUID = 1L;

    /** コンテキスト。 */
    private TreeEditorContext context;

    /** モデル。 */
    private TreeEditorModel model;

    /** コンテンツのファクトリ。 */
    private ContentComponentFactory factory;

    /** ノードと行パネルの対応。 */
    private IdentityHashMap<TreeNode, TreeNodePanel> panels =
            new IdentityHashMap<TreeNode, TreeNodePanel>();

    /** ルートノードのパネル(行なし)。 */
    private TreeNodePanel rootPanel;

    /** リスナー。 */
    private ArrayList<TreeEditorPanelListener> listeners =
            new ArrayList<TreeEditorPanelListener>();

    /**
     * アウトラインを生成する。
     * @param context コンテキスト。
     * @param model モデル。
     */
    public TreeEditorPanel(TreeEditorContext context, TreeEditorModel model) {
        // With no layout manager, doLayout places the root panel by hand.
        super(null);
        if(context == null || model == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        this.model = model;
        setBackground(Color.white);
        factory = new DefaultContentComponentFactory(context, this);
        rootPanel = new TreeNodePanel(this, model.getRootNode(), false);
        add(rootPanel);
        // The model keeps this panel as a listener until dispose removes it, so every panel must
        // be disposed.
        model.addTreeEditorModelListener(this);
        // A null node with CONTEXT_DND_ALL makes drops on the panel's empty area append to the end
        // of the root.
        new FixedDropTarget(this, new DropHandler(null, TransferableNode.CONTEXT_DND_ALL));
    }

    public TreeEditorModel getModel() {
        return model;
    }

    ContentComponentFactory getFactory() {
        return factory;
    }

    /**
     * ノードの行パネルを取得する。
     * @param node ノード。
     * @return パネル(行がなければnull)。
     */
    public TreeNodePanel getPanel(TreeNode node) {
        // The map compares nodes by reference, so two distinct nodes always get their own rows
        // even if they are equal by equals.
        return panels.get(node);
    }

    void register(TreeNode node, TreeNodePanel panel) {
        panels.put(node, panel);
    }

    void unregister(TreeNode node, TreeNodePanel panel) {
        // 移動したノードは先に新しいパネルが登録されていることがある。
        if(panels.get(node) == panel) {
            panels.remove(node);
        }
    }

    /**
     * フォーカスのあるノードを設定して、focusChangedを通知する。
     * @param node ノード。
     * @param requestFocus trueなら行の内容コンポーネントにフォーカスを要求する。
     */
    public void setFocusedNode(TreeNode node, boolean requestFocus) {
        TreeNodePanel panel = (node == null) ? null : getPanel(node);
        // The caret stays 0 when the node is null, has no row, or its content is not a text
        // component; listeners are told in every case, including a null node.
        int caret = 0;
        if(panel != null) {
            if(requestFocus) {
                panel.getContentComponent().requestFocus();
            }
            if(panel.getContentComponent() instanceof JTextComponent) {
                caret = ((JTextComponent)panel.getContentComponent()).getCaretPosition();
            }
        }
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).focusChanged(this, node, caret);
        }
    }

    /**
     * ノードを挿入する編集操作を実行する。最後のノードにフォーカスを移す。
     * @param parent 親ノード。
     * @param index 挿入位置。
     * @param nodes ノード。
     */
    public void insertNodes(final TreeNode parent, final int index, final TreeNode[] nodes) {
        if(parent == null || nodes == null) {
            throw new IllegalArgumentException();
        }
        context.execute(new NodeOp() {
            public void execute() {
                for(int i = 0; i < nodes.length; i++) {
                    // Nodes keep their order: inserting a and b at index 2 puts a at 2 and b at 3.
                    parent.add(index + i, nodes[i]);
                }
            }
        });
        // An empty array still runs the operation and marks the document changed, but focus does
        // not move.
        if(nodes.length > 0) {
            setFocusedNode(nodes[nodes.length - 1], true);
        }
    }

    public void addTreeEditorPanelListener(TreeEditorPanelListener l) {
        if(l == null) {
            throw new IllegalArgumentException();
        }
        listeners.add(l);
    }

    /**
     * 全ての行を破棄して、ノードとモデルのリスナーを外す。
     */
    public void dispose() {
        model.removeTreeEditorModelListener(this);
        rootPanel.dispose();
    }

    /**
     * @see TreeEditorModelListener#selectionModelChanged(TreeEditorModel, SelectionModel)
     */
    public void selectionModelChanged(TreeEditorModel source, SelectionModel selectionModel) {
        ArrayList<TreeNodePanel> list = new ArrayList<TreeNodePanel>(panels.values());
        for(int i = 0; i < list.size(); i++) {
            // Every registered row gets its element from the new model, null for unselected nodes
            // or when there is no selection model.
            list.get(i).setSelection(getSelection(list.get(i).getNode()));
        }
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).selectionChanged(this);
        }
    }

    /**
     * ノードの選択表示を取得する。
     */
    SelectionElement getSelection(TreeNode node) {
        SelectionModel selection = model.getSelectionModel();
        return selection == null ? null : selection.getSelection(node);
    }

    @Override
    public void doLayout() {
        int w = getWidth();
        // The root panel's height is computed for the current width, so a width change can change
        // the height.
        int h = rootPanel.getPreferredHeight(w);
        rootPanel.setBounds(0, 0, w, h);
        // 幅が変わって高さが変わったときは、もう一度配置してもらう。
        if(! getScrollableTracksViewportHeight() && h != getHeight()) {
            revalidate();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Before the first layout the width is 0, so 400 is used to compute a provisional height.
        int w = getWidth() > 0 ? getWidth() : 400;
        return new Dimension(w, rootPanel.getPreferredHeight(w));
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One block is the visible height minus one unit of overlap, at least 16: a 500 pixel view
        // scrolls 484, a 10 pixel view scrolls 16.
        return Math.max(visibleRect.height - 16, 16);
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * 行が少ないときは空き領域もドロップ先になるようにビューポートの高さに合わせる。
     */
    public boolean getScrollableTracksViewportHeight() {
        // With a 600 pixel viewport and 200 pixels of rows this is true and the panel stretches to
        // 600; with 800 pixels of rows it is false and the panel scrolls.
        return getParent() instanceof JViewport
                && getParent().getHeight() > rootPanel.getPreferredHeight(getWidth());
    }

    /**
     * ドロップされたノードを挿入するリスナー。
     */
    class DropHandler extends DropTargetAdapter {

        /** このノードの後に挿入する(nullならルートの末尾)。 */
        private TreeNode node;

        /** 受け入れのコンテキスト。 */
        private int dndContext;

        DropHandler(TreeNode node, int dndContext) {
            this.node = node;
            this.dndContext = dndContext;
        }

        @Override
        public void dragEnter(DropTargetDragEvent ev) {
            dragOver(ev);
        }

        @Override
        public void dragOver(DropTargetDragEvent ev) {
            if(TransferableNode.isAcceptable(dndContext, ev.getTransferable())) {
                // Only a copy is accepted, so the drag source never removes the dragged data.
                ev.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                ev.rejectDrag();
            }
        }

        public void drop(DropTargetDropEvent ev) {
            Transferable trans = ev.getTransferable();
            if(! TransferableNode.isAcceptable(dndContext, trans)) {
                ev.rejectDrop();
                return;
            }
            ev.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                // With no node the drop goes to the end of the root; otherwise after the node, so
                // a node at index 3 gives index 4 under its parent.
                TreeNode parent = (node == null) ? model.getRootNode() : node.getParent();
                int index = (node == null) ? parent.getChildrenCount() : parent.indexOf(node) + 1;
                TreeNode[] nodes = TransferableNode.getTreeNode(parent,
                        TransferableNode.getTransferObject(trans, new DefaultTransferableTypeSelector()),
                        TreeEditorFrame.getFrame(TreeEditorPanel.this).getFileManager(),
                        model.getDataStore(), new NullTaskStatus());
                // A null result inserts nothing and reports the drop as failed.
                if(nodes != null) {
                    insertNodes(parent, index, nodes);
                }
                ev.dropComplete(nodes != null);
            } catch(Exception e) {
                // Any failure during conversion or insertion reports the drop as failed and shows
                // the error on the event dispatch thread.
                ev.dropComplete(false);
                ExceptionDialog.showDialogOnEventDispatchThread(e);
            }
        }
    }
}
