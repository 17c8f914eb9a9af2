/*
 * Implements an abstract, editable text area for one tree node's text. It fits that area into the
 * editor's keyboard navigation: a key adapter reports when the caret sits on a boundary line or
 * edge, and setCaretX and setCaretY place the caret when focus arrives from a neighbor. For
 * editable areas, a key and focus listener compares the text with a stored baseline and reports
 * each change through notifyValueChanged. A wrapping drop listener sends plain-text drags to the
 * area's own drop target and all other drags to the node panel. A modal dialog lets the user paste
 * clipboard data as text or as nodes. Subclasses supply neighbor lookup, Tab, Enter, Backspace and
 * Delete handling, and change notification.
 */
package jp.drarelor.treeeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Keymap;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.treeeditor.action.CopyActionListener;
import jp.drarelor.treeeditor.action.CutActionListener;
import jp.drarelor.treeeditor.action.PasteActionListener;

/**
 * ノード内容を編集するテキストエリア。
 */
public abstract class ContentTextArea extends JTextArea
        implements FocusableContentComponent, TreeNodeListener, Autoscroll {

	private static final long serialVersionUID = 1L;

    /** 貼りつけキャンセル */
    private static final int TYPE_CANCELED = 0;

    /** 貼りつけノード*/
    private static final int TYPE_TREE_NODES = 1;

    /** 貼りつけテキスト */
    private static final int TYPE_TEXT = 2;
	
    /** 選択表示余白 */
    private static final int SEL_TEXT_MARGIN = 2;

    /**
     * ダイアログで貼りつけ形式を選択するセレクター。
     */
    private class SelectorImpl implements TransferableTypeSelector {

        /** 所有コンポーネント。 */
        private ContentTextArea owner;

        /** テキスト貼りつけ先のテキストエリア。 */
        private JTextArea targetTextArea;
        
        /**
         * 新しいコンポーネントを生成する。
         * 
         * @param owner 所有コンポーネント。
         */
        public SelectorImpl(ContentTextArea owner) {

            // A null owner is rejected. targetTextArea starts as null, so getPasteTextArea returns
            // null until selectType records a text-paste choice.
            if (owner == null) {
                throw new IllegalArgumentException();
            }
            this.owner = owner;
            targetTextArea = null;
        }

        /**
         * @see TransferableTypeSelector#selectType(Transferable)
         */
        @Override
		public DataFlavor[] selectType(Transferable trans) {

            // A dialog appears only when the transferable offers plain text or the node XML
            // flavor. The user's choice then sets which flavors are returned.
            if (trans == null) {
                throw new IllegalArgumentException();
            }

            /*　対応外はデフォルトフレーバで返す　*/
            if (!trans.isDataFlavorSupported(DataFlavor.stringFlavor)
                    && !trans.isDataFlavorSupported(TransferableNode.getXmlFlavor())) {

                // No dialog is shown here, and the default flavors are returned unchanged.
                return TransferableNode.getDefaultFlavors();
            }
            // The owner frame is found from the outer area's panel. TypeSelectionDialog.init
            // throws IllegalArgumentException if this returns null.
            TreeEditorFrame frame =
                    TreeEditorFrame.getFrame(ContentTextArea.this.parentPanel);
            TypeSelectionDialog dlg = new TypeSelectionDialog(frame);
            // The dialog is modal, so this call blocks until a button closes it. If the window is
            // closed without a button, the result stays TYPE_CANCELED.
            int type = dlg.showDialog();

            if (type == TYPE_CANCELED) {
                // Returning null tells the caller that the paste was abandoned.
                return null;
            }
            if (type == TYPE_TEXT) {
                // Only the text choice records a paste target. The node choice leaves
                // targetTextArea as it was.
                targetTextArea = owner;
                return new DataFlavor[] { DataFlavor.stringFlavor };
            }
            if (type == TYPE_TREE_NODES) {
                // For a node paste the XML flavor is listed ahead of plain text.
                return new DataFlavor[] {
                        TransferableNode.getXmlFlavor(),
                        DataFlavor.stringFlavor };
            }
            // The three dialog buttons produce only the three handled values, so this line is
            // reached only if some other value comes back.
            throw new IllegalStateException();
        }
        
        /**
         * テキストペースト用のコンポーネントを取得する。
         * 
         * @return テキストエリア。
         */
        @Override
        public JTextArea getPasteTextArea() {
        	// Returns this area after a text choice. Otherwise it returns null, or whatever an
        	// earlier call on this same selector stored.
        	return targetTextArea;
        }
    }

    /** キャプションフォント。 */
    private static final Font SEL_TEXT_FONT = new Font(null, Font.PLAIN, 10);
    
    /** 対象ノード。 */
    private TreeNode node;

    /** 親ツリーパネル。 */
    private TreeEditorPanel parentPanel;

    /** イベントリスナ。 */
    private TextListenerImpl listener;
    
    /** 現在の選択情報。 */
    private SelectionElement currentSelection;

    /**
     * コンテンツ選択枠と名前を描画する。
     * 
     * @param g Graphics。
     * @param size コンテンツコンポーネントサイズ。
     * @param selection 選択ノード。
     */
    public static void paintSelection(Graphics g, Dimension size, SelectionElement selection) {

        // Graphics and size are required. A null selection draws nothing, and a selection without
        // an author draws only the frame.
        if ((g == null) || (size == null)) {
            throw new IllegalArgumentException();
        }

        if (selection == null) {
            return;
        }
        
        // Two nested one-pixel rectangles make a two-pixel frame inside the bounds. drawRect
        // covers width+1 pixels, hence the -1 and -3. For a 100x40 area the outer frame spans
        // (0,0)-(99,39) and the inner one (1,1)-(98,38).
        Rectangle rc = new Rectangle(new Point(0, 0), size);
        g.setColor(new Color(selection.getBackground()));
        g.drawRect(rc.x, rc.y, rc.width - 1, rc.height - 1);
        g.drawRect(rc.x + 1, rc.y + 1, rc.width - 3, rc.height - 3);
        
        // The label is drawn only when the selection carries an author string.
        String text = selection.getAuthor();
        if (text == null) {
            return;
        }
        // The caller's font is saved here and restored at the end, so later painting keeps its own
        // font.
        Font oldFont = g.getFont();
        g.setFont(SEL_TEXT_FONT);
        FontMetrics fm = g.getFontMetrics();
        int width = fm.stringWidth(text);
        int height = fm.getHeight();
        // The label box is the text width plus a margin on each side, and the font height plus one
        // margin. With text width 30 and height 13 this gives 34x15, placed at the bottom-right
        // corner.
        Dimension textSz = new Dimension(width + SEL_TEXT_MARGIN * 2,
        		height + SEL_TEXT_MARGIN);
        // The fill still uses the selection background color set for the frame, so the label box
        // matches the frame.
        g.fillRect(rc.width - textSz.width, rc.height - textSz.height,
        		textSz.width, textSz.height);
        g.setColor(new Color(selection.getForeground()));
        // Text starts one margin inside the box. The baseline sits at height-3, keeping descenders
        // inside the box.
        g.drawString(text, rc.width - textSz.width + SEL_TEXT_MARGIN,
        		rc.height - SEL_TEXT_MARGIN - 1); /* Baseline有りのため-1 */
        g.setFont(oldFont);
    }
    

    /**
     * テキストエリアを生成する。
     * 
     * @param panel 所有ノードパネル。
     * @param node 所有ノード。
     * @param text テキスト値。
     * @param editable 編集可否。
     */
    public ContentTextArea(TreeNodePanel panel, TreeNode node, String text,
            boolean editable) {

        // Both panel and node are required. The node panel is kept only by the drop wrapper, while
        // parentPanel holds its tree editor panel.
        if ((panel == null) || (node == null)) {
            throw new IllegalArgumentException();
        }

        this.node = node;
        parentPanel = panel.getTreeEditorPanel();
        currentSelection = null;
        // listener is still null at this point, so the overridden setText skips its refresh.
        setText(text);
        setDragEnabled(true);
        // initActions throws if getTreeEditorPanel returned null, so the panel must already be
        // attached to an editor panel.
        initActions(parentPanel);
        setEditable(editable);
        /* 編集可能な場合はDropTargetをラッパー付きで再構築する。 */
        if (editable) {
            // The existing drop target is wrapped. The wrapper rejects a null core, so an editable
            // area needs a drop target already present at this point.
            WrappedDropTargetListener dtl =
                    new WrappedDropTargetListener(panel, getDropTarget());

            // Clearing the target detaches the original from this component. The original object
            // keeps working as the wrapper's core.
            setDropTarget(null); /* いったん未登録状態に */
            // The new target is not stored in a field.
            new FixedDropTarget(this, dtl);
            // Only editable areas get a listener. Read-only areas therefore never call
            // notifyValueChanged, and their setText never refreshes a baseline.
            listener = new TextListenerImpl(this);
            addKeyListener(listener);
            addFocusListener(listener);
        }

        // Registration lasts until dispose is called. Every TreeNodeListener callback in this
        // class has an empty body.
        node.addTreeNodeListener(this);
    }

    /**
     * ノードへのリスナ登録を解除する。
     */
    public void dispose() {

        // Undoes the addTreeNodeListener from the constructor. Without this call the node keeps a
        // reference to this area.
        node.removeTreeNodeListener(this);
    }

    /**
     * キーアダプタを生成する。
     * 
     * @return アダプタ。
     */
    public TreeEditorKeyAdapter<ContentTextArea> createKeyAdapter() {

        // Each call builds a new adapter bound to this area's editor panel and node.
        return new TextKeyAdapter(this.parentPanel, this.node, this);
    }

    /**
     * 補助情報を描く。
     * @param g Graphics
     */
    @Override
	public void paint(Graphics g) {
    	
    	// The selection frame and label are painted after the normal painting, so they overlay the
    	// text.
    	super.paint(g);
    	paintSelection(g, getSize(), currentSelection);
    }

    /**
     * 選択情報を設定する。
     * 
     * @param selection 選択情報。
     */
    @Override
	public void setSelection(SelectionElement selection) {
        
        // repaint is required so the new frame appears, because paint reads currentSelection.
        currentSelection = selection;
        repaint();
    }
    
    /**
     * 横位置の補正を行う。
     * 
     * @param cursorX X座標。
     * @param direction 受け入れ位置。0=上方向、1=下方向。
     */
    @Override
	public void setCaretX(int cursorX, int direction) {

        // Collects the candidate caret positions on one visual line, the first line for direction
        // 0 and the last for direction 1. It then picks the candidate nearest to cursorX and moves
        // focus here.
        try {
            int min = 0;
            // min 0 with max -1 means the range is empty. If no candidate is found, the min > max
            // check below returns without moving the caret.
            int max = -1;
            int length = getDocument().getLength();

            switch (direction) {
            case 0: /* UP */
                // Scans forward while a position's y divided by the line height is 0, meaning it
                // is on the first line. With height 16, y=0 is kept and y=16 stops the scan.
                for (int i = 0; i < length; i++) {
                    Rectangle rect = modelToView(i);

                    if (rect == null) {
                        break;
                    }
                    int gap = rect.y;
                    if (gap / rect.height > 0) {
                        break;
                    }
                    max = i;
                }
                // When the scan reaches the last character, the end-of-text position is added as
                // well. Empty text gives length 0 and max -1 == length-1, so max becomes 0 and the
                // caret goes to 0.
                if (max == length - 1) {
                    max = length;
                }
                break;
            case 1: /* DOWN */
                // The end-of-text position is always a candidate. The scan then moves backward
                // from it.
                max = length;
                Rectangle tailRect = modelToView(length);

                if (tailRect == null) {
                    return;
                }
                // tailY is the bottom edge of the line that holds the end of the text.
                int tailY = tailRect.y + tailRect.height;
                for (int i = length; i >= 0; i--) {
                    Rectangle rect = modelToView(i);

                    if (rect == null) {
                        break;
                    }
                    // A gap of one line height or more means the position is on an earlier line.
                    // With height 16 and tail bottom 48, a rect bottom of 48 gives 0 and is kept,
                    // while a bottom of 32 gives 1 and stops the scan.
                    int gap = tailY - (rect.y + rect.height);
                    if (gap / rect.height > 0) {
                        break;
                    }
                    min = i;
                }
                break;
            default:
                // Only 0 and 1 are accepted as directions.
                throw new IllegalArgumentException();
            }
            if (min > max) {
                return;
            }
            // Moves focus here as well as the caret, because this method is called to hand the
            // caret over from a neighbor.
            int caretPosition = findCaretPosition(min, max, cursorX);
            setCaretPosition(caretPosition);
            requestFocus();
        } catch (BadLocationException e) {
            // On a location error the caret is left unchanged and the exception is shown in a
            // dialog.
            new ExceptionDialog(e).show();
        }
    }

    /**
     * 縦位置の補正を行う。
     * 
     * @param cursorY Y座標。
     * @param direction 受け入れ位置。0=先頭、1=末尾。
     */
    @Override
	public void setCaretY(int cursorY, int direction) {

        // cursorY is not used. Only the direction chooses between the start and the end of the
        // text.
        switch (direction) {
        case 0: /* 先頭 */
            setCaretPosition(0);
            requestFocus();
            break;
        case 1: /* 末尾 */
            // The end position equals the text length, which is one past the last character.
            setCaretPosition(getText().length());
            requestFocus();
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * 貼りつけ形式を選択するセレクターを生成する。
     *
     * @see jp.drarelor.treeeditor.FocusableContentComponent#createTypeSelector()
     */
    @Override
	public TransferableTypeSelector createTypeSelector() {

        // A new selector is made for each paste, so a recorded text target never carries over to a
        // later paste.
        return new SelectorImpl(this);
    }

    @Override
	public TreeNode getNode() {

        return node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void childChanged(TreeNode source, int action, TreeNode child) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void metadataAdded(TreeNode source, Metadata metadata) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void metadataChanged(TreeNode source, Metadata metadata) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void metadataRemoved(TreeNode source, Metadata metadata) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void metadatasUpdated(TreeNode source) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void parentChanged(TreeNode source, TreeNode parent) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void propertyChanged(TreeNode source, int prop, Object value) {

    }

    @Override
    public void setText(String t) {

        // The baseline is refreshed after the text is replaced, so a programmatic change is not
        // later reported as a user edit by notifyChanged.
        super.setText(t);
        // listener is null during construction and for read-only areas.
        if (listener != null) {
            listener.refresh();
        }
    }

    @Override
	public void autoscroll(Point cursorLocn) {

        // Builds a rectangle one area-height tall, centered on the cursor's y, then joins it with
        // the area's own bounds. With height 200 and cursor y 150 the result spans y 0 to 250.
        int height = getHeight();
        int width = getWidth();
        Rectangle rect = new Rectangle(0, cursorLocn.y - height / 2, width, height);

        rect.add(new Rectangle(0, 0, width, height));
        scrollRectToVisible(rect);
    }

    @Override
	public Insets getAutoscrollInsets() {

        // The top and bottom insets each equal the full height and the side insets are 0. Every
        // vertical position therefore counts as inside the autoscroll band, and no horizontal edge
        // does.
        int height = getHeight();
        int width = 0;

        return new Insets(height, width, height, width);
    }

    /**
     * 指定方向の隣接コンポーネントを取得する。
     *
     * @param direction 移動方向。
     * @param includeChild 子を含むか。
     * @return 移動先。
     */
    protected abstract JComponent getComponentRelative(int direction,
            boolean includeChild);

    /**
     * キーイベントのタブイベント処理を行う。
     *
     * @param withShift Shift付きか。
     */
    protected abstract void doTab(boolean withShift);

    /**
     * キーイベントのEnterイベント処理を行う。
     *
     * @param alt Alt付きか。
     */
    protected abstract void doEnter(boolean alt);

    /**
     * キーイベントのBSイベント処理を行う。
     *
     * @return 入力が処理されたか。
     */
    protected abstract boolean doBackSpace();

    /**
     * キーイベントのDeleteイベント処理を行う。
     *
     * @return 入力が処理されたか。
     */
    protected abstract boolean doDelete();

    /**
     * テキストが変更された場合の通知を行う。
     *
     * @param newValue 新しい値。
     * @param currentCursor 新しいカーソル位置。
     * @param oldValue 元の値。
     * @param oldCursor 元のカーソル位置。
     */
    protected abstract void notifyValueChanged(String newValue, int currentCursor,
            String oldValue, int oldCursor);

    /**
     * カーソル位置に改行を追加する。
     */
    protected void insertNewLine() {
    	
    	// A negative caret position adds nothing. Otherwise a newline is inserted at the caret.
    	int pos = getCaretPosition();
    	
    	if (pos < 0) {
    		return;
    	}
    	insert("\n", pos);
    }
   
    /**
     * テキスト内容を設定する。 一致しない場合のみ更新を行う。
     *
     * @param text テキスト内容。
     */
    protected void setContentText(String text) {

        // Null text is rejected. Equal text skips setText, which leaves the caret and the listener
        // baseline untouched.
        if (text == null) {
            throw new IllegalArgumentException();
        }
        if (getText().equals(text)) {
            return;
        }
        setText(text);
    }

    /**
     * 所属するパネルを取得する。
     *
     * @return パネル。
     */
    protected TreeEditorPanel getTreeEditorPanel() {

        return parentPanel;
    }

    /**
     * 先行コンポーネントの終端行へカーソルを移動させる。
     */
    protected void setPreviousEndOfCaret() {
    	
    	// Looks upward with includeChild true, while the downward lookup below passes false.
    	JComponent comp = getComponentRelative(TreeEditorKeyAdapter.DIRECTION_TOP, true);
    	
        if (comp == null) {
            return;
        }
        // Only neighbors that implement FocusableContentComponent can take the caret. Any other
        // neighbor ends the move.
        if (!(comp instanceof FocusableContentComponent)) {
            return;
        }

        FocusableContentComponent fcomp = (FocusableContentComponent) comp;
        // Passes the neighbor's own height together with the bottom direction.
        fcomp.setCaretY(comp.getHeight(), TreeEditorKeyAdapter.DIRECTION_BOTTOM);
    }
    
    /**
     * 後続コンポーネントの先頭行へカーソルを移動させる。
     */
    protected void setNextBeginOfCaret() {
    	
        // Looks downward with includeChild false. The neighbor is then asked to place the caret
        // using the top direction.
        JComponent comp = getComponentRelative(TreeEditorKeyAdapter.DIRECTION_BOTTOM, false);
    	
        if (comp == null) {
            return;
        }
        if (!(comp instanceof FocusableContentComponent)) {
            return;
        }

        FocusableContentComponent fcomp = (FocusableContentComponent) comp;
        fcomp.setCaretY(0, TreeEditorKeyAdapter.DIRECTION_TOP);
    }

    /**
     * 与えられたX値から最も近いキャレット位置を取得する。
     * 
     * @param min 選択範囲開始点。
     * @param max 選択範囲終了点。
     * @param x X座標。
     * @return キャレット位置。
     * @throws BadLocationException 
     */
    private int findCaretPosition(int min, int max, int x) throws BadLocationException {
    	
        // Empty text always yields 0, whatever the range.
        int len = getDocument().getLength();
        if (len == 0) {
            return 0; /* 空の場合 */
        }
        // minX -1 means no distance has been measured yet. If every rectangle is null, targetX
        // stays 0 and 0 is returned.
        int minX = -1;
        int targetX = 0;

        for (int i = min; i <= max; i++) {
            int rcX = 0;
            // The end position has no character after it, so its x is the right edge of the last
            // character. A last character at x 90 with width 8 gives 98.
            if (i == len) { /*　末尾は最終文字の右端で判定する　*/
                Rectangle rect = modelToView(i - 1);
                if (rect == null) {
                    continue;
                }
                rcX = rect.x + rect.width;
            } else {
                Rectangle rect = modelToView(i);
                if (rect == null) {
                    continue;
                }
                rcX = rect.x;
            }
            int diffX = Math.abs(rcX - x);

            if (minX < 0) {
                minX = diffX;
                targetX = i;
            } else if (minX > diffX) {
                minX = diffX;
                targetX = i;
            }
        }
        return targetX;
    }
    
    /**
     * アクションを初期化する。
     * 
     * @param panel 所属パネル。
     */
    private void initActions(TreeEditorPanel panel) {

        if (panel == null) {
            throw new IllegalArgumentException();
        }

        // Makes an unnamed child keymap whose parent is the current one. Keys not bound here still
        // resolve through the inherited bindings, and these overrides affect only this area.
        Keymap keymap = addKeymap(null, getKeymap());
        setKeymap(keymap);

        KeyStroke ctrlVKey = KeyStroke.getKeyStroke(KeyEvent.VK_V,
                InputEvent.CTRL_DOWN_MASK);
        KeyStroke shiftInsertKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                InputEvent.SHIFT_DOWN_MASK);
        // One paste action instance serves both Ctrl+V and Shift+Insert.
        Action pasteAction =
                new jp.drarelor.treeeditor.action.TreeEditorAction
                (new PasteActionListener());
        keymap.addActionForKeyStroke(ctrlVKey, pasteAction);
        keymap.addActionForKeyStroke(shiftInsertKey, pasteAction);

        KeyStroke ctrlXKey = KeyStroke.getKeyStroke(KeyEvent.VK_X,
                InputEvent.CTRL_DOWN_MASK);
        KeyStroke shiftDeleteKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                InputEvent.SHIFT_DOWN_MASK);
        // Cut is bound to both Ctrl+X and Shift+Delete.
        Action cutAction =
                new jp.drarelor.treeeditor.action.TreeEditorAction
                (new CutActionListener());
        keymap.addActionForKeyStroke(ctrlXKey, cutAction);
        keymap.addActionForKeyStroke(shiftDeleteKey, cutAction);

        KeyStroke ctrlCKey = KeyStroke.getKeyStroke(KeyEvent.VK_C,
                InputEvent.CTRL_DOWN_MASK);
        KeyStroke ctrlInsertKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                InputEvent.CTRL_DOWN_MASK);
        // Copy is bound to both Ctrl+C and Ctrl+Insert.
        Action copyAction =
                new jp.drarelor.treeeditor.action.TreeEditorAction
                (new CopyActionListener());
        keymap.addActionForKeyStroke(ctrlCKey, copyAction);
        keymap.addActionForKeyStroke(ctrlInsertKey, copyAction);
    }

    /**
     * テキストコンポーネントのキーマップアダプタ。
     *
     */
    private class TextKeyAdapter extends TreeEditorKeyAdapter<ContentTextArea> {

        /**
         * 与えられたノード情報からアダプタを生成する。
         *
         * @param panel 所属パネル。
         * @param node 所属ノード。
         * @param component 所属コンポーネント。
         */
        public TextKeyAdapter(TreeEditorPanel panel, TreeNode node,
                ContentTextArea component) {

            super(panel, node, component);
        }

        /**
         *
         * @see jp.drarelor.treeeditor.TreeEditorKeyAdapter#acceptMoving
         *        (int direction)
         */
        @Override
        protected int acceptMoving(int direction) {

            // For up and down, this returns the caret's x when the caret is on the boundary line,
            // and -1 otherwise. For left and right, it returns 0 at the matching edge and -1
            // otherwise.
            try {
                switch (direction) {
                case DIRECTION_TOP:
                    return acceptUp();
                case DIRECTION_BOTTOM:
                    return acceptDown();
                case DIRECTION_LEFT:
                    // Leftward movement is allowed only when the caret is at position 0.
                    if (ContentTextArea.this.getCaretPosition() == 0) {
                        return 0;
                    }
                    return -1;
                case DIRECTION_RIGHT:
                    // Rightward movement is allowed only when the caret is at or past the text
                    // length.
                    if (ContentTextArea.this.getCaretPosition()
                            < ContentTextArea.this.getText().length()) {
                        return -1;
                    }
                    return 0;
                default:
                    throw new IllegalArgumentException();
                }
            } catch (BadLocationException e) {
                // After the dialog, control falls through to -1, so no move happens.
                new ExceptionDialog(e).show();
            }
            return -1;
        }

        /**
         * @see TreeEditorKeyAdapter#doEnter(boolean)
         */
        @Override
        protected void doEnter(boolean withAlt) {

            // This and the following overrides forward to the outer area's abstract methods, which
            // subclasses implement.
            getComponent().doEnter(withAlt);
        }

        /**
         * @see TreeEditorKeyAdapter#doTab(boolean)
         */
        @Override
        protected void doTab(boolean withShift) {

            getComponent().doTab(withShift);
        }

        /**
         * @see TreeEditorKeyAdapter#doBackSpace()
         */
        @Override
        protected boolean doBackSpace() {

            return getComponent().doBackSpace();
        }

        /**
         * @see TreeEditorKeyAdapter#doDelete()
         */
        @Override
        protected boolean doDelete() {

            return getComponent().doDelete();
        }

        /**
         * @see TreeEditorKeyAdapter#getComponentRelative(int,boolean)
         */
        @Override
        protected JComponent getComponentRelative(int direction,
                boolean includeChild) {

            return getComponent().
            getComponentRelative(direction, includeChild);
        }

        /**
         * テキストエリアでカーソルが最終にある場合に、下方向移動可能かを取得する。
         *
         * @return X座標。-1の場合には移動不可能。
         */
        private int acceptDown() throws BadLocationException {

            try {
                ContentTextArea area = getComponent();
                // Takes the caret's view rectangle and compares its bottom with the bottom of the
                // end-of-text position.
                Rectangle rect = area.modelToView(area.getCaretPosition());

                if (rect == null) {
                    return -1;
                }
                Rectangle tailRect = area.modelToView(area.getDocument().getLength());
                if (tailRect == null) {
                    return -1;
                }
                int tailY = tailRect.y + tailRect.height;
                int gap = tailY - (rect.y + rect.height);

                // A nonzero quotient means the caret is a line or more above the last line. With
                // height 16 and tail bottom 48, a caret bottom of 48 returns its x and a bottom of
                // 32 returns -1.
                if (gap / rect.height != 0) {
                    return -1;
                }
                // The caret's x is returned so the next component can place its caret at the same
                // column through setCaretX.
                return rect.x;
            } catch (BadLocationException e) {
            	e.printStackTrace();
            }
            return -1;
        }

        /**
         * テキストエリアでカーソルが先頭にある場合に、上方向移動可能かを取得する。
         *
         * @return X座標。-1の場合には移動不可能。
         */
        private int acceptUp() throws BadLocationException {

            ContentTextArea area = getComponent();
            Rectangle rect = area.modelToView(area.getCaretPosition());
            if (rect == null) {
                return -1;
            }
            int gap = rect.y;

            // Integer division is 0 only while y is less than one line height, meaning the caret
            // is on the first line. With height 16, y=0 returns x and y=16 returns -1.
            if (gap / rect.height == 0) {
                return rect.x;
            }
            return -1;
        }
    }

    /**
     * D&Dリスナのラッパー。
     * 受け入れ可能な場合のみ本来のDropTargetへ、それ以外はノードパネルへ委譲する。
     *
     */
    private class WrappedDropTargetListener implements DropTargetListener {

        /** 所属パネル。 */
        private TreeNodePanel nodePanel;

        /** 実装。 */
        private DropTarget core;

        /** 受け入れ状態。 */
        private boolean accepted;

        /**
         * ラッパーを生成する。
         * @param nodePanel 所属パネル。
         * @param core DropTarget本体。
         */
        public WrappedDropTargetListener(TreeNodePanel nodePanel, DropTarget core) {
            // Both references are required. accepted starts false, so an exit with no prior enter
            // goes to the panel.
            if ((nodePanel == null) || (core == null)) {
                throw new IllegalArgumentException();
            }
            this.nodePanel = nodePanel;
            this.core = core;
            this.accepted = false;
        }

        @Override
		public void dragEnter(DropTargetDragEvent ev) {
            // Text drags go to the core and set accepted. Other drags go to the node panel's drop
            // target.
            if (!isAcceptable(ev)) {
                nodePanel.getDropTarget().dragEnter(ev);
                return;
            }
            accepted = true;
            core.dragEnter(ev);
        }

        @Override
		public void dragExit(DropTargetEvent ev) {
            // dragExit carries no data to check. It is routed by accepted, which was set by
            // earlier enter, over, drop or action-change events.
            if (!accepted) {
                nodePanel.getDropTarget().dragExit(ev);
                return;
            }
            accepted = false;
            core.dragExit(ev);
        }

        @Override
		public void dragOver(DropTargetDragEvent ev) {
            // Acceptance is checked again on every move, using the same rule as dragEnter.
            if (!isAcceptable(ev)) {
                nodePanel.getDropTarget().dragOver(ev);
                return;
            }
            accepted = true;
            core.dragOver(ev);
        }

        @Override
		public void drop(DropTargetDropEvent ev) {
            // The drop follows the same rule, so a text drop lands in this area and a node drop
            // reaches the panel.
            if (!isAcceptable(ev)) {
                nodePanel.getDropTarget().drop(ev);
                return;
            }
            accepted = true;
            core.drop(ev);
        }

        @Override
		public void dropActionChanged(DropTargetDragEvent ev) {
            // A change of drop action follows the same routing rule as the other drag events.
            if (!isAcceptable(ev)) {
                nodePanel.getDropTarget().dropActionChanged(ev);
                return;
            }
            accepted = true;
            core.dropActionChanged(ev);
        }

        /**
         * 対応しているフレーバーかを判定する。
         *
         * @param ev DnDイベント。
         * @return 処理対象になる場合はtrue。
         */
        private boolean isAcceptable(DropTargetDragEvent ev) {
            if (ev == null) {
                throw new IllegalArgumentException();
            }
            Transferable trans = ev.getTransferable();
            if (trans == null) {
                return false;
            }
            // A missing transferable counts as not acceptable. The location is checked only for
            // null.
            return isAcceptable(ev.getLocation(), trans);
        }

        /**
         * 対応しているフレーバーかを判定する。
         *
         * @param ev DnDイベント。
         * @return 処理対象になる場合はtrue。
         */
        private boolean isAcceptable(DropTargetDropEvent ev) {
            if (ev == null) {
                throw new IllegalArgumentException();
            }
            Transferable trans = ev.getTransferable();
            if (trans == null) {
                return false;
            }
            return isAcceptable(ev.getLocation(), trans);
        }

        /**
         * 対応しているフレーバーかを判定する。
         *
         * @param location 位置情報。
         * @param trans Transferable。
         * @return 処理対象になる場合はtrue。
         */
        private boolean isAcceptable(Point location, Transferable trans) {
            if ((location == null) || (trans == null)) {
                throw new IllegalArgumentException();
            }
            // Data that TransferableNode accepts as nodes in the all-DnD context is refused even
            // if it also carries text. Only other string data goes to the text area's own target.
            if (TransferableNode.isAcceptable(TransferableNode.CONTEXT_DND_ALL, trans)) {
                return false;
            }
            return trans.isDataFlavorSupported(DataFlavor.stringFlavor);
        }
    }

    /**
     * クリップ貼り付け時のタイプ選択ダイアログ。
     *
     */
    private class TypeSelectionDialog extends JDialog {

		private static final long serialVersionUID = 1L;

        /** 選択結果。 */
        private int type;

        /** ボタンペイン。 */
        private JButton[] buttons;

        /**
         * ダイアログを生成する。
         *
         * @param owner 所有フレーム。
         */
        public TypeSelectionDialog(JFrame owner) {

            // The dialog is modal so that showDialog blocks until a choice is made.
            super(owner, true);
            setTitle("貼りつけ形式の選択");
            // The default is cancel, so closing the window without a button reports TYPE_CANCELED.
            type = TYPE_CANCELED;
            buttons = null;
            init(owner);
        }

        /**
         * ダイアログを表示する。
         *
         * @return 表示結果。
         */
        public int showDialog() {

            // The first button, text paste, is the default and receives focus, so pressing Enter
            // chooses text. buttons must already be filled by init.
            getRootPane().setDefaultButton(buttons[0]);
            buttons[0].requestFocusInWindow();
            // setVisible blocks until close hides the dialog. dispose then releases it before the
            // result is returned.
            setVisible(true);
            dispose();

            return type;
        }

        /**
         * ダイアログを閉じる。
         *
         * @param type 選択結果。
         */
        private void close(int type) {

            this.type = type;
            // Hiding the dialog lets the blocked setVisible call in showDialog return.
            setVisible(false);
        }

        /**
         * UI初期化を行う。
         */
        private void init(JFrame owner) {

            // An owner is required because the dialog is centered on it.
            if (owner == null) {
                throw new IllegalArgumentException();
            }

            Container c = getContentPane();
            c.setLayout(new BorderLayout());

            JLabel label = new JLabel("貼りつけ形式を選択してください。");
            label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            c.add(label, BorderLayout.CENTER);

            c.add(createButtonPanel(), BorderLayout.SOUTH);

            // pack must run before getSize so that the centering uses the laid-out size.
            pack();

            Point ownerPoint = owner.getLocation();
            Dimension ownerSize = owner.getSize();
            Dimension baseSize = getSize();
            // Centers the dialog on the owner. An owner at (100,100) sized 800x600 and a dialog of
            // 300x100 give (350,350).
            Point p = new Point(ownerPoint.x + (ownerSize.width - baseSize.width)/2,
                    ownerPoint.y + (ownerSize.height - baseSize.height)/2);

            setLocation(p);
        }

        /**
         * ボタンパネルを作成する。
         * @return パネル。
         */
        private JPanel createButtonPanel() {

            JPanel panel = new JPanel(new FlowLayout());
            // The order matters: index 0 becomes the default button in showDialog.
            buttons = new JButton[] {
                    new JButton(new ImportTypeAction("テキストとして貼りつけ",
                            TYPE_TEXT)),
                    new JButton(new ImportTypeAction("ノードとして貼りつけ",
                            TYPE_TREE_NODES)),
                    new JButton(new ImportTypeAction("キャンセル", TYPE_CANCELED)) };
            for (int i = 0; i < buttons.length; i++) {
                panel.add(buttons[i]);
            }
            return panel;
        }

        /**
         * タイプ選択アクション。
         */
        private class ImportTypeAction extends AbstractAction {

			private static final long serialVersionUID = 1L;

            /** 対象タイプ。 */
            private int targetType;

            /**
             * ボタンアクションを生成する。
             *
             * @param text 表示テキスト。
             * @param type 対象タイプ。
             */
            public ImportTypeAction(String text, int type) {

                super(text);
                targetType = type;
            }

            /**
             * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
             */
            @Override
			public void actionPerformed(ActionEvent event) {

                // Stores this button's type and hides the dialog.
                close(targetType);
            }
        }
    }

    /**
     *　キー及びフォーカスイベントを受け、テキスト変更を検知する。
     */
    private class TextListenerImpl implements KeyListener, FocusListener {

        /** 対象コンポーネント。*/
        private JTextArea source;

        /** 変更前の値。 */
        private String oldValue;

        /** 変更前のキャレット位置。 */
        private int oldCursor;

        /**
         * リスナを生成する。
         *
         * @param source 対象コンポーネント。
         */
        public TextListenerImpl(JTextArea source) {

            this.source = source;
            // oldCursor is not set here, so it stays 0 until the first refresh or reported change.
            oldValue = source.getText();
        }

        /**
         * Sets the current text and caret as the new baseline, so notifyChanged compares against
         * them.
         */
        public void refresh() {

            oldValue = source.getText();
            oldCursor = source.getCaretPosition();
        }

        @Override
		public void keyPressed(KeyEvent ev) {

            // Every key event runs the same comparison. Only a real difference from the baseline
            // triggers a notification.
            notifyChanged();
        }

        @Override
		public void keyReleased(KeyEvent ev) {

            notifyChanged();
        }

        @Override
		public void keyTyped(KeyEvent ev) {

            notifyChanged();
        }

        @Override
		public void focusGained(FocusEvent e) {

        }

        @Override
		public void focusLost(FocusEvent e) {

            // Any change still unreported when focus leaves is reported then.
            notifyChanged();
        }

        /**
         * 変更を通知する。
         */
        private void notifyChanged() {

            // If the text equals the baseline, nothing is reported.
            String changed = source.getText();
            if (oldValue.equals(changed)) {
                return;
            }
            String oldV = oldValue;
            int oldC = oldCursor;
            // The baseline is updated before the callback. A re-entrant notifyChanged during
            // notifyValueChanged therefore sees no difference and does not report the same change
            // twice.
            oldValue = changed;
            oldCursor = source.getCaretPosition();
            // The callback receives the new text and caret together with the previous baseline and
            // its caret.
            notifyValueChanged(changed, source.getCaretPosition(), oldV, oldC);
        }
    }
}
