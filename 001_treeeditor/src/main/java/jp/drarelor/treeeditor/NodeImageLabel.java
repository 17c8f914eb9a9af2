package jp.drarelor.treeeditor;

import java.awt.Graphics;

import javax.swing.JComponent;

import jp.drarelor.treeeditor.image.ImageLabel;
import jp.drarelor.treeeditor.op.CreateNodeOp;
import jp.drarelor.treeeditor.op.MoveLeftNodeOp;
import jp.drarelor.treeeditor.op.MoveRightNodeOp;
import jp.drarelor.treeeditor.op.RemoveNodeOp;

/**
 * Label that shows an image node inside the tree editor. It has no text caret, so setCaretX does
 * nothing and setCaretY only takes the focus, and keys are handled by the inner adapter.
 */
public class NodeImageLabel extends ImageLabel implements FocusableContentComponent {

	private static final long serialVersionUID = 1L;

	private TreeEditorContext context;

	private TreeEditorPanel parentPanel;
	
	private TreeNode node;

	private SelectionElement currentSelection;

	private boolean editable;

	/**
	 * Constructor of panel.
	 * 
	 * @param context context of tree.
	 * @param panel TreeNodePanel
	 * @param node TreeNode
	 * @param editable if editor then true
	 */
	public NodeImageLabel(TreeEditorContext context, TreeNodePanel panel, TreeNode node, boolean editable) {
		super(context, panel, node);

		this.context = context;
		
		this.parentPanel = panel.getTreeEditorPanel();
		
		this.node = node;

		this.currentSelection = null;
		
		this.editable = editable;
	}

	public TreeEditorKeyAdapter<NodeImageLabel> createKeyAdapter() {
		return new ImageLabelKeyAdapter(parentPanel, node, this);
	}
	
	@Override
	public int getIndentWidth() {
		// The editor panel may have no panel for this node, for example before one is made for it.
		// The indent is then 0.
		TreeNodePanel nodePanel = parentPanel.getPanel(node);
		if (nodePanel == null) {
			return 0;
		} else {
			return nodePanel.getIndentWidth();
		}
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// The selection is drawn after the image so that it sits on top of it.
		ContentTextArea.paintSelection(g, getSize(), this.currentSelection);
	}

	@Override
	public void setSelection(SelectionElement selection) {
		this.currentSelection = selection;
		this.repaint();
	}

	@Override
	public TreeNode getNode() {
		return this.node;
	}
	
	@Override
	public void setCaretX(int cursorX, int direction) {
		// Not to use
	}

	@Override
	public void setCaretY(int cursorY, int direction) {
		requestFocus();
	}
	
	@Override
	public TransferableTypeSelector createTypeSelector() {
		return new DefaultTransferableTypeSelector();
	}

	@Override
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * 編集用キーアダプタ
	 */
	private class ImageLabelKeyAdapter extends TreeEditorKeyAdapter<NodeImageLabel> {

		/**
		 * コンストラクタです。
		 * 
		 * @param panel パネル
		 * @param node ノード
		 * @param component コンポーネント
		 */
		public ImageLabelKeyAdapter(TreeEditorPanel panel, TreeNode node, NodeImageLabel component) {
			super(panel, node, component);
		}

		/* (非 Javadoc)
		 * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#acceptMoving(int)
		 */
		@Override
		protected int acceptMoving(int direction) {
			return 0;
		}

		/* (非 Javadoc)
		 * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#doEnter(boolean)
		 */
		@Override
		protected void doEnter(boolean withAlt) {
			// Alt+Enter does nothing. Plain Enter adds a node of the same type as this one, using
			// 0 as the position for both the check and the operation so that they agree.
			if (!withAlt) {
				TreeNode node = getNode();
				TreeEditorPanel panel = getPanel();
				
				if (!CreateNodeOp.isAddible(node, 0)) {
					return;
				}
				
				CreateNodeOp op = new CreateNodeOp(panel, node, 0, node.getNodeType());
				NodeImageLabel.this.context.execute(op);
			}
		}

		/* (非 Javadoc)
		 * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#doTab(boolean)
		 */
		@Override
		protected void doTab(boolean withShift) {
			TreeNode node = getNode();
			TreeEditorPanel panel = getPanel();
			// Tab moves the node right and Shift+Tab moves it left. A move that is not allowed is
			// ignored without any message.
			if (!withShift) {
				if (!MoveRightNodeOp.isMovable(node)) {
					return;
				}
				
				MoveRightNodeOp op = new MoveRightNodeOp(panel, node);
				NodeImageLabel.this.context.execute(op);
			} else {
				if (!MoveLeftNodeOp.isMovable(node)) {
					return;
				}
				
				MoveLeftNodeOp op = new MoveLeftNodeOp(panel, node);
				NodeImageLabel.this.context.execute(op);
			}
		}

		/* (非 Javadoc)
		 * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#doBackSpace()
		 */
		@Override
		protected boolean doBackSpace() {
			return removeNode();
		}

		/* (非 Javadoc)
		 * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#doDelete()
		 */
		@Override
		protected boolean doDelete() {
			return removeNode();
		}


		/* (非 Javadoc)
		 * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#getComponentRelative(int, boolean)
		 */
		@Override
		protected JComponent getComponentRelative(int direction, boolean includeChild) {
			//
			// 上へ (direction == 0)
			// 現ノードの兄弟ノードを調べ、上とする。いなければ、親を上とする。
			// もしくは、展開された子を上とする。
			//
			// 下へ (direction == 1)
			// 現ノードの兄弟ノードを調べ、下とする。いなければ、親をさかのぼり、見つかった兄弟ノードを下とする。
			// もしくは、展開された子を下とする。
			
			TreeNode node = getNode();
			TreeEditorPanel panel = getPanel();
			
			TreeNode retNode = null;
			// Only up and down are handled. Any other direction leaves retNode null, so
			// null is returned.
			if (direction == DIRECTION_TOP) {
				retNode = TreeNodeUtil.movePrevLineNode(node, includeChild);
			} else if (direction == DIRECTION_BOTTOM) {
				retNode = TreeNodeUtil.moveNextLineNode(node, includeChild);
			}
			
			if (retNode == null) {
				return null;
			}
			
			return panel.getPanel(retNode).getContentComponent();
		}

		private boolean removeNode() {

			//
			// カレント
			//
			TreeNode parent = NodeImageLabel.this.node.getParent();
			// A node without a parent is never removed, and only this case returns false. True is
			// returned even when RemoveNodeOp refuses the removal.
			if (parent == null) {
				return false;
			}

			TreeEditorPanel panel = getPanel();
			TreeEditorContext context = TreeEditorFrame.getFrame(panel).getContext();
			TreeNode[] nodes = new TreeNode[] { NodeImageLabel.this.node };
			if (RemoveNodeOp.isRemovable(panel, nodes)) {
				// The caret is moved while this node is still in the tree, because it is removed
				// by the next step.
				setPreviousEndOfCaret();
				RemoveNodeOp op = new RemoveNodeOp(panel, nodes);
				context.execute(op);
			}
			return true;
		}
	}
}
