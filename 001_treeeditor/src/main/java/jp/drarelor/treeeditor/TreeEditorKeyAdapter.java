/*
 * Turns key presses in a focusable tree-editor component into editing actions and into focus moves
 * between neighbouring components. keyPressed checks the modifier keys first and the key code
 * second. Subclasses supply the neighbour lookup, the move permission together with the caret
 * position to carry over, and the Enter, Tab, Backspace and Delete handlers. A focus move asks
 * acceptMoving for a position, fetches the neighbour with getComponentRelative, has the panel
 * focus the neighbour's node, then places the caret on the neighbour's side that faces the
 * component being left.
 */
package jp.drarelor.treeeditor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

// キーボードからのフォーカス移動をサポートする
// すべてのフォーカス可能なコンポーネントはこのクラスを
// KeyListenerとして持つこと
public abstract class TreeEditorKeyAdapter<T extends FocusableContentComponent>
    extends KeyAdapter {
    private TreeEditorPanel panel;
    private TreeNode node;
    private T component;

    /**
     * Rejects any null argument, so subclasses can use getPanel, getNode and getComponent without
     * null checks; the three references never change afterwards.
     */
    public TreeEditorKeyAdapter(TreeEditorPanel panel, TreeNode node,
        T component) {
        if (panel == null || node == null || component == null) {
            throw new IllegalArgumentException();
        }
        this.panel = panel;
        this.node = node;
        this.component = component;
    }

    /**
     * Direction codes shared by getComponentRelative, acceptMoving and the caret setters; they are
     * compared with ==, so the four values must stay distinct.
     */
    public static final int DIRECTION_TOP = 0;
    public static final int DIRECTION_BOTTOM = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_LEFT = 3;

    // 次のフォーカス可能なコンポーネントを返す
    protected abstract JComponent getComponentRelative(int direction, boolean includeChild);

    // フォーカス移動の許可/不許可を返す
    protected abstract int acceptMoving(int direction);

    // フォーカスを移動する
    protected void moveFocus(JComponent component, int cursor, int direction) {
        if (component == null) {
            throw new IllegalArgumentException();
        }
        // A neighbour that is not a FocusableContentComponent only gets keyboard focus: its caret
        // is not placed and panel.setFocusedNode is not called.
        if (!(component instanceof FocusableContentComponent)) {
            // FocusableContentComponentを実装していない場合はフォーカスを
            // 与えて終わる
            component.requestFocus();
            return;
        }
        FocusableContentComponent fcomp = (FocusableContentComponent)component;
        // Up and down carry a horizontal caret position (moveXFocus) and left and right carry a
        // vertical one (moveYFocus). Up and left pass DIRECTION_BOTTOM, while down and right pass
        // DIRECTION_TOP.
        if (direction == DIRECTION_TOP) {
            moveXFocus(fcomp, cursor, DIRECTION_BOTTOM);
        }
        else if (direction == DIRECTION_BOTTOM) {
            moveXFocus(fcomp, cursor, DIRECTION_TOP);
        }
        else if (direction == DIRECTION_LEFT) {
            moveYFocus(fcomp, cursor, DIRECTION_BOTTOM);
        }
        else if (direction == DIRECTION_RIGHT) {
            moveYFocus(fcomp, cursor, DIRECTION_TOP);
        }
    }

    // エンターキーが押された
    protected abstract void doEnter(boolean withAlt);

    // タブキーが押された
    protected abstract void doTab(boolean withShift);

    // バックスペースが押された
    protected abstract boolean doBackSpace();

    // デリートが押された
    protected abstract boolean doDelete();

    protected T getComponent() {
        return this.component;
    }

    protected TreeEditorPanel getPanel() {
        return this.panel;
    }

    protected TreeNode getNode() {
        return this.node;
    }

    /**
     * Places the caret on the last line of the component above by passing that component's full
     * height as the Y value with DIRECTION_BOTTOM; does nothing if there is no such component or
     * it cannot take a caret.
     */
    protected void setPreviousEndOfCaret() {
        JComponent comp = getComponentRelative(DIRECTION_TOP, true);

        if (comp == null) {
            return;
        }

        if (!(comp instanceof FocusableContentComponent)) {
            return;
        }

        FocusableContentComponent fcomp = (FocusableContentComponent)comp;

        fcomp.setCaretY(comp.getHeight(), DIRECTION_BOTTOM);
    }

    private void moveFocus(int direction) {
        // A negative result refuses the move and nothing changes; zero or more is the cursor value
        // handed to the neighbour.
        int pos = acceptMoving(direction);

        if (pos < 0) {
            return;
        }

        JComponent nextComponent = getComponentRelative(direction, true);

        if (nextComponent == null) {
            return;
        }

        moveFocus(nextComponent, pos, direction);
    }

    // フォーカスを移動する
    private void moveXFocus(FocusableContentComponent nextComponent,
        int prevCursor, int direction) {
        if (nextComponent == null) {
            throw new IllegalArgumentException();
        }

        TreeNode nextNode = nextComponent.getNode();

        // Shifts the column by the indent difference so the caret keeps its place on screen, e.g.
        // prevCursor 40, neighbour indent 20 and own indent 10 give diff 10 and nextCursor 30.
        int diff = nextComponent.getIndentWidth()
            - getComponent().getIndentWidth();
        int nextCursor = prevCursor - diff;

        // The node is focused before the caret is set, so setCaretX acts on the component that now
        // owns focus.
        panel.setFocusedNode(nextNode, true);
        nextComponent.setCaretX(nextCursor, direction);
    }

    private void moveYFocus(FocusableContentComponent nextComponent,
        int prevCursor, int direction) {
        if (nextComponent == null) {
            throw new IllegalArgumentException();
        }

        TreeNode nextNode = nextComponent.getNode();

        panel.setFocusedNode(nextNode, true);
        nextComponent.setCaretY(prevCursor, direction);
    }

    public void keyPressed(KeyEvent e) {
        // With Ctrl held no key is handled and the event passes on untouched; with Shift only Tab
        // is handled and with Alt only Enter, and other keys under those modifiers are ignored.
        int c = e.getKeyCode();

        // コントロール間の優先順位はreturn, tab, back_space, delete

        // コントロールキーが押されていたら、特殊コントロールを腐る
        if (e.isControlDown()) {
            // 何もされない
        }
        // シフトキーが押されていたら、フォーカス移動のみを腐る
        else if (e.isShiftDown()) {
            if (c == KeyEvent.VK_TAB) {
                try {
                    if (component.isEditable()) {
                        doTab(true);
                    }
                }
                finally {
                    // Consumed in finally, so the Tab is swallowed even when the component is
                    // read-only or doTab throws.
                    e.consume();
                }
            }
        }
        // ALTキーが押されていたら、ノードの挿入のみを腐る
        else if (e.isAltDown()) {
            if (c == KeyEvent.VK_ENTER) {
                try {
                    if (component.isEditable()) {
                        doEnter(true);
                    }
                }
                finally {
                    e.consume();
                }
            }
        }
        else if (c == KeyEvent.VK_ENTER) {
            try {
                if (component.isEditable()) {
                    doEnter(false);
                }
            }
            finally {
                e.consume();
            }
        }
        else if (c == KeyEvent.VK_TAB) {
            try {
                if (component.isEditable()) {
                    doTab(false);
                }
            }
            finally {
                e.consume();
            }
        }
        else if (c == KeyEvent.VK_BACK_SPACE) {
            // Backspace is consumed only when the component is editable and doBackSpace returns
            // true; otherwise the component still performs its ordinary deletion. Delete below
            // follows the same rule.
            if (component.isEditable() && doBackSpace()) {
                e.consume();
            }
        }
        else if (c == KeyEvent.VK_UP) {
            // Arrow keys are never consumed here, so the component's own handling of them also
            // runs.
            moveFocus(DIRECTION_TOP);
        }
        else if (c == KeyEvent.VK_DOWN) {
            moveFocus(DIRECTION_BOTTOM);
        }
        else if (c == KeyEvent.VK_LEFT) {
            moveFocus(DIRECTION_LEFT);
        }
        else if (c == KeyEvent.VK_RIGHT) {
            moveFocus(DIRECTION_RIGHT);
        }
        else if (c == KeyEvent.VK_DELETE) {
            if (component.isEditable() && doDelete()) {
                e.consume();
            }
        }
    }
}
