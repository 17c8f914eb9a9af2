/*
 * A narrow handle drawn beside a tree node's content. It paints a horizontal gradient with a
 * dotted grip texture and, when the node has children, an expand box near the right edge. For an
 * editable handle, a left click inside that box flips the node's expand flag and re-lays out the
 * parent container. The node is read through the TreeNodePanel each time it is needed, both for
 * painting and for the tooltip of creation and update times.
 */
package jp.drarelor.treeeditor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jp.drarelor.treeeditor.config.HandleColor;

/**
 * Lebel用のハンドル
 */
public class ControlLabel extends JLabel {
    /** serial UID */
    private static final long serialVersionUID = 1L;

    static public int NONE = 0;
    static public int UP = 1;
    static public int DOWN = 2;
    static public int LEFT = 3;
    static public int RIGHT = 4;

    /** パネルタイプ: デフォルト */
    static public final int PANEL_TYPE_DEFAULT = 0;
    /** パネルタイプ: コントロールフラット */
    static public final int PANEL_TYPE_FLAT = 1;

    /** 作用ノード */
    private TreeNodePanel nodePanel;
    /** ハンドル色 */
    private HandleColor handleColor;
    /** パネルタイプ */
    private int panelType;
    /**
     * コンストラクタ
     * @param label ラベル
     * @param nodePanel ノードペイン
     * @param editable 編集可能
     */
    public ControlLabel(String label, TreeNodePanel nodePanel, boolean editable) {
        // nodePanel must not be null, because refreshToolTip at the end of this constructor reads
        // its node at once.
        this.nodePanel = nodePanel;
        panelType = PANEL_TYPE_DEFAULT;
        handleColor = new HandleColor();
        // Only an editable handle gets the click handler, so a read-only handle never toggles
        // expansion; the hand cursor is set either way.
        if(editable) {
            addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent event) {
                }

                public void mouseMoved(MouseEvent event) {
                }
            });
            addMouseListener(new ControlLabelMouseAdapter());
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The tooltip is built once here, so callers must call refreshToolTip again after the
        // node's times change.
        refreshToolTip();
    }
    /**
     * ハンドル色を設定します。
     * @param handleColor ハンドル色
     * @exception IllegalArgumentException null を渡した場合。
     */
    public void setHandleColor(HandleColor handleColor) {
        // Null is rejected because paint reads every colour from handleColor on each repaint.
        if(handleColor == null) {
            throw new IllegalArgumentException();
        }
        this.handleColor = handleColor;
        repaint();
    }
    /**
     * パネルタイプを設定します。
     * @param panelType パネルタイプ
     */
    public void setPanelType(int panelType) {
        // The value is stored as given, with no range check and no repaint.
        this.panelType = panelType;
    }
    /**
     * パネルタイプを取得します。
     * @return パネルタイプ
     */
    public int getPanelType() {
        return panelType;
    }
    /**
     * ツールチップを更新します。
     */
    public void refreshToolTip() {
        TreeNode node = nodePanel.getNode();
        StringBuffer buf = new StringBuffer();
        // new Date(long) treats the node's create and update times as epoch milliseconds,
        // formatted in the default locale's date-time style.
        DateFormat format = DateFormat.getDateTimeInstance();
        // The HTML wrapper is what lets the <br> put the two timestamps on separate tooltip lines.
        buf.append("<html>");
        buf.append("\u4f5c\u6210\u65e5\u6642: ");
        buf.append(format.format(new Date(node.getCreate_time())));
        buf.append("<br>");
        buf.append("\u66f4\u65b0\u65e5\u6642: ");
        buf.append(format.format(new Date(node.getUpdate_time())));
        buf.append("</html>");
        setToolTipText(buf.toString());
    }
    /**
     * ControlLabelのマウス動作
     */
    private class ControlLabelMouseAdapter extends MouseAdapter {
        public void mouseClicked(MouseEvent event) {
            // Three guards run in order: the node has children (otherwise the rectangle is null),
            // the point is inside the box, and the left button was used; failing any of them
            // ignores the click.
            Rectangle expandRect = getExpandRect();
            if(expandRect == null) {
                return;
            }
            if(!expandRect.contains(event.getPoint())) {
                return;
            }
            if(!SwingUtilities.isLeftMouseButton(event)) {
                return;
            }
            TreeNode node = nodePanel.getNode();
            if(node.isExpand()) {
                node.setExpand(false);
            } else {
                node.setExpand(true);
            }
            // 再配置
            getParent().doLayout();
        }
    }
    /*
     * (非 Javadoc)
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        // The width is fixed at 32 px; a height of 0 leaves the height to the parent's layout.
        return new Dimension(32, 0);
    }
    /**
     * [+]アイコンの領域を取得する。子ノードが無い場合はnullを返す。
     * @return [+]アイコンの領域
     */
    public Rectangle getExpandRect() {
        TreeNode node = nodePanel.getNode();
        if(node.getChildrenCount() == 0) {
            return null;
        }
        Dimension size = getSize();
        // Worked example: a 32 by 20 label gives px = 32 - 9 - 4 = 19 and py = (20 - 9) / 2 = 5,
        // so the box covers x 19 to 27 and y 5 to 13; integer division rounds odd spare height
        // down.
        int plusWidth = 9;
        int px = size.width - plusWidth - 4;
        int py = (size.height - plusWidth)/2;
        return new Rectangle(px, py, plusWidth, plusWidth);
    }
    /*
     * (非 Javadoc)
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    public void paint(Graphics g) {
        Dimension size = getSize();
        GradientPaint gp = new GradientPaint(
                    0, 0, handleColor.getBackground1(),
                    size.width, 0, handleColor.getBackground2());
        ((Graphics2D)g).setPaint(gp);
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(handleColor.getBorder());
        g.drawRect(0, 0, size.width - 1, size.height - 1);
        // Dots sit every 3 px down and every DELTA px across, inset DELTA px and stopping 16 px
        // short of the right edge so the expand box area stays clear; every other row is shifted
        // right by DELTA/2 = 2 px.
        int DELTA = 4;
        g.setColor(handleColor.getFaceHighlight());
        int count = 0;
        for(int y = DELTA; y < size.height - DELTA; y += 3) {
            for(int x = DELTA; x < size.width - 16; x += DELTA) {
                if(count % 2 == 0) {
                    g.drawLine(x, y, x, y);
                } else {
                    g.drawLine(x + DELTA/2, y, x + DELTA/2, y);
                }
            }
            count ++;
        }
        // The same grid is drawn again one pixel down and right in the shadow colour, giving each
        // dot an embossed look; count is reset so the row shifts match the first pass.
        g.setColor(handleColor.getFaceShadow());
        count = 0;
        for(int y = DELTA; y < size.height - DELTA; y += 3) {
            for(int x = DELTA; x < size.width - 16; x += DELTA) {
                if(count % 2 == 0) {
                    g.drawLine(x + 1, y + 1, x + 1, y + 1);
                } else {
                    g.drawLine(x + DELTA/2 + 1, y + 1, x + DELTA/2 + 1, y + 1);
                }
            }
            count ++;
        }
        // It is drawn last so the box sits on top of the texture.
        paintExpandButton(g);
    }
    /**
     * 展開ボタンを描画します。
     * 子ノードが無い場合は表示しません。
     * @param g Graphicsオブジェクト
     */
    private void paintExpandButton(Graphics g) {
        Dimension size = getSize();
        // The two corner pixels are whitened before the null check, so leaf nodes get them as
        // well.
        g.setColor(Color.white);
        // 上段と下段はマスク
        g.drawLine(0,            0,               0,              0);
        g.drawLine(0,            size.height - 1, 0,              size.height - 1);
        Rectangle expandRect = getExpandRect();
        if(expandRect == null) {
            return;
        }
        int px = expandRect.x;
        int py = expandRect.y;
        int plusWidth = expandRect.width;
        int centerWidth = plusWidth/2;
        TreeNode node = nodePanel.getNode();
        g.setColor(Color.white);
        g.fillRect(px, py, plusWidth, plusWidth);
        g.setColor(Color.black);
        g.drawRect(px, py, plusWidth, plusWidth);
        // The vertical stroke is drawn only when collapsed, two pixels wide; with plusWidth 9,
        // centerWidth is 4, giving columns px+4 and px+5, so collapsed nodes show a plus and
        // expanded ones a minus.
        if(! node.isExpand()) {
            // [+]を描画
            g.drawLine(px + centerWidth, py,
                    px + centerWidth, py + plusWidth);
            g.drawLine(px + centerWidth + 1, py,
                    px + centerWidth + 1, py + plusWidth);
        }
        g.drawLine(px,
                py + centerWidth,
                px + plusWidth,
                py + centerWidth);
        g.drawLine(px,
                py + centerWidth + 1,
                px + plusWidth,
                py + centerWidth + 1);
    }
}
