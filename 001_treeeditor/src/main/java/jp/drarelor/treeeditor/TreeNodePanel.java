/*
 * A Swing panel that shows one TreeNode's row and stacks a nested TreeNodePanel for each child
 * below it. There is no layout manager: doLayout places the handle, a content editor that takes
 * the remaining width, and fixed-width metadata columns, and takes row height from the components'
 * preferred sizes at those widths, so wrapped text makes a row taller. The panel listens to its
 * node. A child addition or removal re-syncs the child panels, reusing existing ones and disposing
 * the rest, and an expand change triggers a new layout. The root panel, created without a row, has
 * null handle and content, is always expanded and does not indent its children.
 */
package jp.drarelor.treeeditor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * 1つのノードの行と、展開されていればその下に子ノードの行を持つパネル。
 * 行はハンドル({@link ControlLabel})、内容、メタデータ列の順に並ぶ。
 */
public class TreeNodePanel extends JPanel implements TreeNodeListener {

    private static final long serialVersionUID = 1L;

    /** 子ノードの字下げ幅。 */
    private static final int CHILD_INDENT = 24;

    /** 行の下と列の左の区切り線の幅。 */
    private static final int GAP = 1;

    /** 区切り線の色。 */
    private static final Color GAP_COLOR = new Color(0xdddddd);

    /** 内容コンポーネントの最小幅。 */
    private static final int MIN_CONTENT_WIDTH = 40;

    /** 所属するアウトライン。 */
    private TreeEditorPanel owner;

    /** ノード。 */
    private TreeNode node;

    /** ハンドル(行がなければnull)。 */
    private ControlLabel handle;

    /** 内容コンポーネント(行がなければnull)。 */
    private JComponent content;

    /** メタデータ列のコンポーネント。 */
    private JComponent[] metadata = new JComponent[0];

    /** 子ノードのパネル。 */
    private ArrayList<TreeNodePanel> children = new ArrayList<TreeNodePanel>();

    /**
     * パネルを生成する。
     * @param owner 所属するアウトライン。
     * @param node ノード。
     * @param hasRow 行を表示するか(ルートはfalse)。
     */
    TreeNodePanel(TreeEditorPanel owner, TreeNode node, boolean hasRow) {
        // With a null layout manager, every position comes from doLayout.
        super(null);
        if(owner == null || node == null) {
            throw new IllegalArgumentException();
        }
        this.owner = owner;
        this.node = node;
        setOpaque(false);
        // For the root, handle and content stay null, and several methods use content == null to
        // recognise the root.
        if(hasRow) {
            new FixedDropTarget(this,
                    owner.new DropHandler(node, TransferableNode.CONTEXT_DND_NODE));
            handle = new ControlLabel("", this, true);
            add(handle);
            // A single listener is shared by content and columns: it scrolls the focused component
            // into view and reports this node to the owner as focused.
            FocusAdapter focusHandler = new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    JComponent c = (JComponent)e.getComponent();
                    c.scrollRectToVisible(new Rectangle(0, 0, c.getWidth(), c.getHeight()));
                    TreeNodePanel.this.owner.setFocusedNode(TreeNodePanel.this.node, false);
                }
            };
            ContentComponentFactory factory = owner.getFactory();
            content = factory.create(this, true, true);
            content.addFocusListener(focusHandler);
            // 画像のラベルはクリックでフォーカスを取らないので、ここで要求する。
            content.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    content.requestFocusInWindow();
                }
            });
            add(content);
            // The array length is fixed to the column count at construction time.
            metadata = new JComponent[owner.getModel().getStyle().getMetadataDefs().length];
            for(int i = 0; i < metadata.length; i++) {
                metadata[i] = factory.createMetadata(this, i, true, true);
                metadata[i].addFocusListener(focusHandler);
                add(metadata[i]);
            }
            // The row is registered with the owner only after all of its components exist.
            setSelection(owner.getSelection(node));
            owner.register(node, this);
        }
        // The root also listens, so that its top-level child panels follow changes to the node's
        // children.
        node.addTreeNodeListener(this);
        // Each new child panel builds its own descendants in its constructor, so this call creates
        // the whole subtree.
        syncChildren();
    }

    public TreeNode getNode() {
        return node;
    }

    public TreeEditorPanel getTreeEditorPanel() {
        return owner;
    }

    public JComponent getContentComponent() {
        return content;
    }

    /**
     * メタデータ列のコンポーネントを取得する。
     * @param index 列番号。
     * @return コンポーネント。
     */
    public JComponent getMetadataComponent(int index) {
        return metadata[index];
    }

    /**
     * 内容コンポーネントのアウトライン内でのX座標を取得する。
     * @return X座標。
     */
    public int getIndentWidth() {
        return getX(content);
    }

    /**
     * メタデータ列のアウトライン内でのX座標を取得する。
     * @param index 列番号。
     * @return X座標。
     */
    public int getIndentWidth(int index) {
        return getX(metadata[index]);
    }

    private int getX(JComponent c) {
        // The position is converted into the owner's coordinates, so nesting offsets are included.
        return SwingUtilities.convertPoint(c, 0, 0, owner).x;
    }

    /**
     * 行の選択表示を内容コンポーネントに設定する。
     */
    void setSelection(SelectionElement selection) {
        ((FocusableContentComponent)content).setSelection(selection);
    }

    /**
     * 子ノードのパネルをノードの子に合わせる。
     */
    private void syncChildren() {
        // Panels are matched to children by identity and reused, keeping their state. Unmatched
        // old panels are removed and disposed. For example, if children [A,B] become [B,C], pB is
        // kept, pC is created and pA is disposed.
        ArrayList<TreeNodePanel> old = children;
        children = new ArrayList<TreeNodePanel>();
        for(int i = 0; i < node.getChildrenCount(); i++) {
            TreeNode child = node.getChild(i);
            TreeNodePanel panel = null;
            for(int j = 0; j < old.size(); j++) {
                if(old.get(j).node == child) {
                    panel = old.get(j);
                }
            }
            if(panel == null) {
                panel = new TreeNodePanel(owner, child, true);
                // The order in which components are added does not matter, because doLayout sets
                // every child's bounds from the children list.
                add(panel);
            } else {
                // Reused panels are removed from old, so only stale panels remain for disposal
                // below.
                old.remove(panel);
            }
            children.add(panel);
        }
        for(int i = 0; i < old.size(); i++) {
            remove(old.get(i));
            old.get(i).dispose();
        }
    }

    /**
     * このパネルと子のパネルを破棄する。
     */
    void dispose() {
        // The listener is removed first, so a disposed panel no longer reacts. A non-null content
        // means the panel had a row and was registered.
        node.removeTreeNodeListener(this);
        if(content != null) {
            owner.unregister(node, this);
            owner.getFactory().dispose(content);
            for(int i = 0; i < metadata.length; i++) {
                owner.getFactory().dispose(metadata[i]);
            }
        }
        for(int i = 0; i < children.size(); i++) {
            children.get(i).dispose();
        }
    }

    /**
     * 子の字下げ幅を取得する。行のないルートの子は字下げしない。
     */
    private int getChildIndent() {
        // Children of the row-less root are not indented.
        return (content == null) ? 0 : CHILD_INDENT;
    }

    private boolean isExpanded() {
        // The root always counts as expanded.
        return content == null || node.isExpand();
    }

    /**
     * 行の高さを求め、applyならコンポーネントを配置する。
     */
    private int layoutRow(int width, boolean apply) {
        MetadataDef[] defs = owner.getModel().getStyle().getMetadataDefs();
        int handleWidth = handle.getPreferredSize().width;
        // The content gets what remains after the handle, the column widths and one GAP per
        // column, with a floor of 40. For example, width 500, handle 20 and columns 100 and 80
        // give 500 − 20 − 180 − 2 = 298. At width 200 the result is −2, so 40 is used and the row
        // runs past the panel's width.
        int contentWidth = width - handleWidth;
        for(int i = 0; i < defs.length; i++) {
            contentWidth -= defs[i].getWidth();
        }
        contentWidth = Math.max(contentWidth - defs.length * GAP, MIN_CONTENT_WIDTH);
        // The row height is the largest preferred height among the content and each column at its
        // own width.
        int height = getPreferredHeight(content, contentWidth);
        for(int i = 0; i < defs.length; i++) {
            height = Math.max(height, getPreferredHeight(metadata[i], defs[i].getWidth()));
        }
        if(apply) {
            handle.setBounds(0, 0, handleWidth, height);
            content.setBounds(handleWidth, 0, contentWidth, height);
            int x = handleWidth + contentWidth;
            for(int i = 0; i < defs.length; i++) {
                // Each column starts one GAP to the right, leaving the strip that paintComponent
                // fills with a separator.
                metadata[i].setBounds(x + GAP, 0, defs[i].getWidth(), height);
                x += GAP + defs[i].getWidth();
            }
        }
        // An extra GAP is added for the separator line below the row.
        return height + GAP;
    }

    /**
     * 幅を与えたときのコンポーネントの高さ(折り返しを含む)を求める。
     */
    private static int getPreferredHeight(JComponent c, int width) {
        // A text component's preferred height depends on its current width, so it is sized to the
        // target width first and the wrapping is measured at that width. The resize is skipped
        // when the width already matches.
        if(c instanceof JTextComponent && c.getWidth() != width) {
            c.setSize(width, Short.MAX_VALUE);
        }
        return c.getPreferredSize().height;
    }

    /**
     * 幅を与えたときのこのパネルの高さを求める。
     * @param width 幅。
     * @return 高さ。
     */
    int getPreferredHeight(int width) {
        // This repeats the doLayout calculation without setting any bounds, so a parent can size
        // its children before placing them.
        int height = (content == null) ? 0 : layoutRow(width, false);
        if(isExpanded()) {
            for(int i = 0; i < children.size(); i++) {
                height += children.get(i).getPreferredHeight(width - getChildIndent());
            }
        }
        return height;
    }

    /**
     * 行の区切り線を描く。
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(content != null) {
            g.setColor(GAP_COLOR);
            // Content fills the row height, so this line lies in the GAP that layoutRow leaves
            // below the row.
            g.fillRect(0, content.getHeight(), getWidth(), GAP);
            for(int i = 0; i < metadata.length; i++) {
                // A vertical separator is drawn in the gap to the left of each column.
                g.fillRect(metadata[i].getX() - GAP, 0, GAP, content.getHeight());
            }
        }
    }

    /**
     * 行と、展開されていれば子の行を配置する。畳まれていれば子を隠す。
     */
    @Override
    public void doLayout() {
        int width = getWidth();
        int y = (content == null) ? 0 : layoutRow(width, true);
        boolean expanded = isExpanded();
        for(int i = 0; i < children.size(); i++) {
            TreeNodePanel p = children.get(i);
            // Collapsed children are hidden rather than removed, so their listeners and state stay
            // in place.
            p.setVisible(expanded);
            if(expanded) {
                int h = p.getPreferredHeight(width - getChildIndent());
                p.setBounds(getChildIndent(), y, width - getChildIndent(), h);
                y += h;
            }
        }
        // 高さが変わったときは親から配置し直してもらう。
        if(y != getHeight()) {
            revalidate();
        }
        repaint();
    }

    public void childChanged(TreeNode source, int action, TreeNode child) {
        // Every addition or removal re-syncs the child panels, and the handle's tooltip is
        // refreshed.
        syncChildren();
        if(handle != null) {
            handle.refreshToolTip();
        }
        revalidate();
        repaint();
    }

    public void propertyChanged(TreeNode source, int prop, Object value) {
        if(handle != null) {
            handle.refreshToolTip();
        }
        // Only expand changes affect the layout here. Other properties just refresh the tooltip.
        if(prop == PROPERTY_EXPAND) {
            revalidate();
            repaint();
        }
    }

    public void metadataAdded(TreeNode source, Metadata metadata) {
    }

    public void metadataChanged(TreeNode source, Metadata metadata) {
        if(handle != null) {
            handle.refreshToolTip();
        }
    }

    public void metadataRemoved(TreeNode source, Metadata metadata) {
    }

    public void metadatasUpdated(TreeNode source) {
    }

    public void parentChanged(TreeNode source, TreeNode parent) {
    }
}
