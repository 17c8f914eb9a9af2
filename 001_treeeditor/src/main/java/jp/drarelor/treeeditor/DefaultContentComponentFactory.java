/*
 * Builds the Swing components that show and edit a node's content and each of its metadata
 * columns, then wires keyboard and mouse handling into them. Nodes with no RichContent get a text
 * area and ImageContent gets an image label; any other content class is rejected. The inner text
 * areas turn Enter, Tab, Delete, Backspace and arrow navigation into node operations such as
 * divide, indent, combine, remove and text change, all run through a TreeEditorContext. They find
 * neighbouring components through the parent TreeEditorPanel. Mouse clicks on every created
 * component are passed to the enclosing TreeEditorFrame, and dispose lets image labels and content
 * text areas release themselves.
 */
package jp.drarelor.treeeditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.image.ImageContent;
import jp.drarelor.treeeditor.image.ImageLabel;
import jp.drarelor.treeeditor.op.ChangeMetadataTextOp;
import jp.drarelor.treeeditor.op.ChangeTextOp;
import jp.drarelor.treeeditor.op.CombineNodeOp;
import jp.drarelor.treeeditor.op.CreateNodeOp;
import jp.drarelor.treeeditor.op.DivideNodeOp;
import jp.drarelor.treeeditor.op.MoveLeftNodeOp;
import jp.drarelor.treeeditor.op.MoveRightNodeOp;
import jp.drarelor.treeeditor.op.RemoveNodeOp;

/**
 * デフォルトコンテンツファクトリ
 */
public class DefaultContentComponentFactory implements ContentComponentFactory {
    /** コンテキスト */
    private TreeEditorContext context;
    /** 親 */
    private TreeEditorPanel parent;
    /** テキスト領域のフォント */
    private Font font = new Font("Dialog", Font.PLAIN, 12);
    /** テキスト領域の背景 */
    private static Color textAreaBackground = Color.white;
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param parent 親
     */
    public DefaultContentComponentFactory(TreeEditorContext context,
                TreeEditorPanel parent) {
        // No null checks are made; every key handler and value-change path below uses both
        // references later.
        this.context = context;
        this.parent = parent;
    }
    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.ContentComponentFactory#create(jp.drarelor.treeeditor.TreeNodePanel, boolean, boolean)
     */
    public JComponent create(TreeNodePanel nodePanel, boolean editable, boolean textEditable) {
        // The content class picks the component, and a node with no RichContent counts as String.
        TreeNode node = nodePanel.getNode();
        Class contentType = getContentType(node);
        TreeEditorKeyAdapter keyAdapter = null;
        JComponent contentComp = null;
        if(contentType.equals(String.class)) {
            JNodeTextArea textArea = new JNodeTextArea(nodePanel, node, textEditable);
            textArea.setOpaque(true);
            textArea.setLineWrap(true);
            textArea.setBackground(textAreaBackground);
            textArea.setFont(font);
            keyAdapter = textArea.createKeyAdapter();
            contentComp = textArea;
        } else if(ImageContent.class.isAssignableFrom(contentType)) {
            NodeImageLabel label = new NodeImageLabel(context, nodePanel, node, textEditable);
            // When editable, the label is made focusable and focus traversal keys are disabled so
            // Tab and Shift+Tab reach the key adapter rather than moving focus.
            if(editable) {
                label.setRequestFocusEnabled(true);
                label.setFocusable(true);
                label.setFocusTraversalKeysEnabled(false);
            }
            keyAdapter = label.createKeyAdapter();
            contentComp = label;
        } else {
            throw new IllegalArgumentException();
        }
        // Key handling is attached only when editable, but the mouse handler is always added, so
        // clicks are reported in read-only views too.
        if(editable) {
            contentComp.addKeyListener(keyAdapter);
        }
        contentComp.addMouseListener(new MouseHandler(nodePanel));
        return contentComp;
    }
    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.ContentComponentFactory#createMetadata(jp.drarelor.treeeditor.TreeNodePanel, int, boolean, boolean)
     */
    public JComponent createMetadata(TreeNodePanel nodePanel, int metadataIndex, boolean editable,
            boolean textEditable) {
        // Null is rejected before getNode is called on it.
        if(nodePanel == null) {
            throw new IllegalArgumentException();
        }
        // TextContentのみをサポート
        TreeNode node = nodePanel.getNode();
        // metadataIndex must name an existing metadata entry, because the text area reads that
        // entry's text while it is being built.
        JMetadataTextArea textArea = new JMetadataTextArea(nodePanel, node, metadataIndex, textEditable);
        textArea.setOpaque(true);
        textArea.setLineWrap(true);
        textArea.setBackground(textAreaBackground);
        textArea.setFont(font);
        if(editable) {
            textArea.addKeyListener(textArea.createKeyAdapter());
        }
        textArea.addMouseListener(new MouseHandler(nodePanel));
        return textArea;
    }
    /*
     * (非 Javadoc)
     * @see jp.drarelor.treeeditor.ContentComponentFactory#dispose(javax.swing.JComponent)
     */
    public void dispose(JComponent comp) {
        // Components of neither type are left untouched.
        if(comp instanceof ImageLabel) {
            ImageLabel imageLabel = (ImageLabel)comp;
            imageLabel.dispose();
        }
        if(comp instanceof ContentTextArea) {
            ContentTextArea area = (ContentTextArea)comp;
            area.dispose();
        }
    }
    /**
     * content typeを取得します。
     * @param node ノード
     * @return content type
     */
    private Class getContentType(TreeNode node) {
        RichContent content = node.getContent();
        // Example: a node with null content gets a JNodeTextArea, while one holding an
        // ImageContent subclass returns that subclass, which create accepts through
        // isAssignableFrom.
        if(content == null) {
            return String.class;
        }
        return content.getClass();
    }
    /**
     * ノード用テキストエリア
     */
    private class JNodeTextArea extends ContentTextArea implements Autoscroll {
        private static final long serialVersionUID = 1L;

        public JNodeTextArea(TreeNodePanel panel, TreeNode targetNode, boolean editable) {
            super(panel, targetNode, targetNode.getText(), editable);
        }

        /**
         * Only PROPERTY_TEXT changes reload the text; other property changes are ignored here.
         */
        public void propertyChanged(TreeNode source, int prop, Object value) {
            // テキストの変更
            if(prop == PROPERTY_TEXT) {
                setContentText(getNode().getText());
            }
        }

        /**
         * Returns 0 when the parent panel has no panel for this node.
         */
        public int getIndentWidth() {
            TreeNodePanel panel = parent.getPanel(getNode());
            if(panel == null) {
                return 0;
            }
            return panel.getIndentWidth();
        }

        protected void doEnter(boolean withAlt) {
            // Plain Enter splits the node at the caret with a DivideNodeOp in mode 0, but only if
            // isAddible, the node's panel and isDividable all allow it; otherwise the key does
            // nothing. Alt+Enter inserts a line break inside the text.
            if(! withAlt) {
                TreeNode node = getNode();
                // 兄弟ノードを追加
		        TreeEditorPanel panel = parent;
		        if(!CreateNodeOp.isAddible(node, 0)) {
		            return;
		        }
		        TreeNodePanel nodePanel = parent.getPanel(getNode());
                if(nodePanel == null) {
                    return;
                }
                int mode = 0;
                // 自身を分割できるなら分割してみる
                if(!DivideNodeOp.isDividable(node, mode)) {
                    return;
                }
                DivideNodeOp op =
                    new DivideNodeOp(panel, node, mode, getCaretPosition());
                context.execute(op);
            } else {
                insertNewLine();
            }
        }

        protected void doTab(boolean withShift) {
            TreeNode node = getNode();
            TreeEditorPanel panel = parent;
            // Tab indents the node one level and Shift+Tab outdents it; if the move is not
            // allowed, the key is ignored.
            if(! withShift) {
                if(!MoveRightNodeOp.isMovable(node)) {
                    return;
                }
                MoveRightNodeOp op = new MoveRightNodeOp(panel, node);
                context.execute(op);
            } else {
                if(!MoveLeftNodeOp.isMovable(node)) {
                    return;
                }
                MoveLeftNodeOp op = new MoveLeftNodeOp(panel, node);
                context.execute(op);
            }
        }

        /**
         * A false return leaves the key to the text area as a normal delete; true means a node
         * operation consumed it.
         */
        protected boolean doDelete() {
            // 末尾以外ではDELキーは普通に文字を削除する
		    int length = getDocument().getLength();
		    if(getCaretPosition() < length) {
		        return false;
		    }
            TreeNode node = getNode();
            TreeNode parent = node.getParent();
            if(parent == null) {
                // 仮にでも親ノードは消さない
                return false;
            }
            TreeEditorPanel panel = getTreeEditorPanel();
            // The context is taken from the panel's frame here rather than from the factory's
            // field, so the panel must be inside a TreeEditorFrame.
            TreeEditorContext context =
                TreeEditorFrame.getFrame(panel).getContext();
            if(CombineNodeOp.isCombinable(node)) {
                // 次のノードを合併
                CombineNodeOp op = 
                    new CombineNodeOp(
                                panel, node, 0);
                context.execute(op);
                return true;
            }
            return false;
        }

        /**
         * Backspace becomes a node operation only with the caret at position 0.
         */
        protected boolean doBackSpace() {
            // 先頭以外ではBSキーはカーソル前の文字を削除する
		    if(getCaretPosition() > 0) {
		        return false;
		    }
            // 以降はノード操作
            TreeNode node = getNode();
            TreeNode parent = node.getParent();
            if(parent == null) {
                // 仮にでも親ノードは消さない
                return false;
            }
            TreeEditorPanel panel = getTreeEditorPanel();
            TreeEditorContext context =
                TreeEditorFrame.getFrame(panel).getContext();
            TreeNode[] nodes = new TreeNode[] { node };
            TreeNode combineTarget = null;
            // A first child (index 0) has no previous sibling, so it skips straight to the removal
            // branch; a node at index 2 tries to merge into the child at index 1 with
            // CombineNodeOp mode 1.
            int index = parent.indexOf(node);
            if(index > 0) {
                combineTarget = parent.getChild(index - 1);
            }
            if(combineTarget != null &&
                    CombineNodeOp.isCombinable(combineTarget)) {
                // 前のノードを合併
                CombineNodeOp op = 
                    new CombineNodeOp(
                            panel, combineTarget, 1);
                context.execute(op);
                return true;
            } else if(RemoveNodeOp.isRemovable(panel, nodes)) {
                // テキストが残っている場合は削除しない
                if(node.getText().length() > 0) {
                    return false;
                }
                // 前のノードと合併できない場合は自身を削除
                setPreviousEndOfCaret();
                RemoveNodeOp op = new RemoveNodeOp(panel, nodes);
                context.execute(op);
                return true;
            }
            return false;
        }

        protected JComponent getComponentRelative(int direction, boolean includeChild) {
		    TreeNode node = getNode();
		    TreeEditorPanel panel = parent;
		    TreeNode retNode = null;
		    int metadataIndex = -1;
		    // Up, down and right to metadata column 0 are handled. Any other direction
		    // leaves retNode null and returns null. Right returns null when the style defines no
		    // metadata columns.
		    if(direction == TreeEditorKeyAdapter.DIRECTION_TOP) {
		        // 上へ移動
		        retNode = TreeNodeUtil.movePrevLineNode(node, includeChild);
		    } else if(direction == TreeEditorKeyAdapter.DIRECTION_BOTTOM) {
		        // 下へ移動
		        retNode = TreeNodeUtil.moveNextLineNode(node, includeChild);
		    } else if(direction == TreeEditorKeyAdapter.DIRECTION_RIGHT) {
		        // 右へ移動
                retNode = node;
                DocumentStyle style = panel.getModel().getStyle();
                MetadataDef[] defs = style.getMetadataDefs();
                if(defs.length == 0) {
                    return null;
                }
		        metadataIndex = 0;
		    }
            if(retNode == null) {
                return null;
            }
		    if(metadataIndex < 0) {
		        // A metadataIndex of -1 means the content component of the target node, which
		        // assumes the panel has a component for that node.
		        return panel.getPanel(retNode).getContentComponent();
		    }
		    return panel.getPanel(retNode).getMetadataComponent(metadataIndex);
        }

        /**
         * Every edit becomes a ChangeTextOp that carries the new and old text and caret positions,
         * so the context can run it.
         */
        protected void notifyValueChanged(String newValue, int newPosition,
                String oldValue, int oldPosition) {
            TreeNode targetNode = getNode();
            ChangeTextOp op = new ChangeTextOp(parent, targetNode,
                            newValue, newPosition, oldValue, oldPosition);
            context.execute(op);
        }
    }
    /**
     * 拡張情報用テキストエリア
     */
    private class JMetadataTextArea extends ContentTextArea implements Autoscroll {
        private static final long serialVersionUID = 1L;
        
        private int metadataIndex;
        
        public JMetadataTextArea(TreeNodePanel panel, TreeNode targetNode,
                    int metadataIndex, boolean editable) {
            super(panel, targetNode,
                    targetNode.getMetadata(metadataIndex).getText(), editable);
            // The column index is fixed for the area's lifetime, and each refresh rereads text by
            // that index.
            this.metadataIndex = metadataIndex;
        }
        
        /**
         * After the base handling, the text is reread by index from the node; the added, changed
         * and bulk-update handlers below do the same.
         */
        public void metadataRemoved(TreeNode source, Metadata metadata) {
            super.metadataRemoved(source, metadata);
            setContentText(getNode().getMetadata(metadataIndex).getText());
        }

        public TransferableTypeSelector createTypeSelector() {
            return new SelectorImpl(this);
        }
        /**
         * TransferableTypeSelectorの実装
         */
        private class SelectorImpl implements TransferableTypeSelector {
            private ContentTextArea owner;
            private JTextArea targetTextArea;

            public SelectorImpl(ContentTextArea owner) {
                if(owner == null) {
                    throw new IllegalArgumentException();
                }
                this.owner = owner;
                targetTextArea = null;
            }
            /**
             * Any non-null transferable is offered only as plain string text, pasted into the
             * owning area; getPasteTextArea returns null until selectType has run.
             */
            public DataFlavor[] selectType(Transferable trans) {
                if(trans == null) {
                    throw new IllegalArgumentException();
                }
                targetTextArea = owner;
                return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public JTextArea getPasteTextArea() {
                return targetTextArea;
            }
        }

        public void metadataChanged(TreeNode source, Metadata metadata) {
            setContentText(getNode().getMetadata(metadataIndex).getText());
        }

        public void metadataAdded(TreeNode source, Metadata metadata) {
            setContentText(getNode().getMetadata(metadataIndex).getText());
        }

        public void metadatasUpdated(TreeNode source) {
            setContentText(getNode().getMetadata(metadataIndex).getText());
        }

        public int getIndentWidth() {
            TreeNodePanel panel = parent.getPanel(getNode());
            if(panel == null) {
                return 0;
            }
            return panel.getIndentWidth(metadataIndex);
        }

        protected void doEnter(boolean withAlt) {
            if(! withAlt) {
                // Plain Enter moves to the same metadata column on the next line's node, with the
                // caret at column 0; it does nothing when there is no next line, panel or
                // component. Alt+Enter inserts a line break.
                TreeNode node = TreeNodeUtil.moveNextLineNode(getNode());
                if(node == null) {
                    return;
                }
                TreeEditorPanel panel = parent;
                TreeNodePanel nodePanel = panel.getPanel(node);
                if(nodePanel == null) {
                    return;
                }
                JComponent comp = nodePanel.getMetadataComponent(metadataIndex);
                if(comp == null) {
                    return;
                }
                // The node is marked focused first, and a component that is not a
                // FocusableContentComponent just receives requestFocus.
                panel.setFocusedNode(node, true);
                if(! (comp instanceof FocusableContentComponent)) {
                    comp.requestFocus();
                    return;
                }
                FocusableContentComponent fcomp
                        = (FocusableContentComponent)comp;
                fcomp.setCaretX(0, TreeEditorKeyAdapter.DIRECTION_TOP);
            } else {
                insertNewLine();
            }
        }

        protected void doTab(boolean withShift) {
            // 右へ移動、Shift付きなら左へ移動
            int direction = TreeEditorKeyAdapter.DIRECTION_RIGHT;
            if(withShift) {
                direction = TreeEditorKeyAdapter.DIRECTION_LEFT;
            }
            JComponent comp = getComponentRelative(direction, true);
            if(comp == null) {
                return;
            }
            if(! (comp instanceof FocusableContentComponent)) {
                comp.requestFocus();
                return;
            }
            FocusableContentComponent fcomp = (FocusableContentComponent)comp;
            fcomp.setCaretY(0, TreeEditorKeyAdapter.DIRECTION_TOP);
        }

        /**
         * Delete and Backspace never trigger node operations in metadata columns, so the text area
         * always handles them as normal edits.
         */
        protected boolean doDelete() {
            return false;
        }

        protected boolean doBackSpace() {
            return false;
        }

        protected JComponent getComponentRelative(int direction, boolean includeChild) {
            TreeNode node = getNode();
		    TreeEditorPanel panel = parent;
		    TreeNode retNode = null;
		    int metadataIndex = -1;
		    if(direction == TreeEditorKeyAdapter.DIRECTION_TOP) {
		        // 上へ移動
		        retNode = TreeNodeUtil.movePrevLineNode(node, includeChild);
		        metadataIndex = this.metadataIndex;
		    } else if(direction == TreeEditorKeyAdapter.DIRECTION_BOTTOM) {
		        // 下へ移動
		        retNode = TreeNodeUtil.moveNextLineNode(node, includeChild);
		        metadataIndex = this.metadataIndex;
		    } else if(direction == TreeEditorKeyAdapter.DIRECTION_LEFT) {
		        // 左へ移動
                retNode = node;
                // Example: from column 0, left gives metadataIndex -1, which selects the content
                // component; from column 2, it gives column 1.
                int index = getColumnIndex();
                if(index < 0) {
                    return null;
                }
                metadataIndex = index - 1;
            } else if(direction == TreeEditorKeyAdapter.DIRECTION_RIGHT) {
		        // 右へ移動
                retNode = node;
                int index = getColumnIndex();
                if(index < 0) {
                    return null;
                }
                DocumentStyle style = panel.getModel().getStyle();
                MetadataDef[] defs = style.getMetadataDefs();
                // With 3 metadata definitions, right moves column 0 to 1 and column 1 to 2; from
                // column 2 it returns null.
                if(index >= defs.length - 1) {
                    return null;
                }
                metadataIndex = index + 1;
		    }
            if(retNode == null) {
                return null;
            }
		    if(metadataIndex < 0) {
		        return panel.getPanel(retNode).getContentComponent();
		    }
		    return panel.getPanel(retNode).getMetadataComponent(metadataIndex);
        }

        protected void notifyValueChanged(String newValue, int newPosition,
                            String oldValue, int oldPosition) {
            TreeNode targetNode = getNode();
            // The metadata column index travels with the text change so the operation updates the
            // right entry.
            ChangeMetadataTextOp op = new ChangeMetadataTextOp(parent,
                targetNode, metadataIndex, newValue, newPosition,
                oldValue, oldPosition);
            context.execute(op);
        }
        /**
         * カラムインデックスを取得します。
         * <p>カラムインデックスが無い場合は-1を返します。</p>
         * @return カラムインデックス
         */
        private int getColumnIndex() {
            return metadataIndex;
        }
    }
    /**
     * マウスイベントを取り扱います。
     */
    private class MouseHandler extends MouseAdapter {
        private TreeNodePanel comp;
        public MouseHandler(TreeNodePanel comp) {
            if(comp == null) {
                throw new IllegalArgumentException();
            }
            this.comp = comp;
        }
        /*
         * (非 Javadoc)
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        public void mouseClicked(MouseEvent e) {
            TreeNode node = comp.getNode();
            // If the panel is not inside a TreeEditorFrame, the click is ignored.
            TreeEditorFrame frame = TreeEditorFrame.getFrame(comp);
            if(frame == null) {
                return;
            }
            frame.notifyMouseClicked(node, e);
        }
    }
}
