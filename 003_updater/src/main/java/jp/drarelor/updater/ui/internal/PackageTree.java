/*
 * Shows the package tree with a checkbox beside each PackageNode row. A box is toggled either by
 * clicking on it or by pressing space on the selected row. One shared CheckBoxPanel paints every
 * package row, and all other nodes use the default Swing renderer. The editor keeps its own
 * renderer and uses it to hit-test mouse clicks, so editing starts only on the checkbox. It stops
 * editing as soon as the box changes, and the tree then reads the new check state from
 * getCellEditorValue.
 */
package jp.drarelor.updater.ui.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PackageTree
extends JTree
{
    public PackageTree(final PackageTreeModel model)
    {
        super(model);
        
        // With the root hidden but handles shown, top-level nodes still get expand handles. Single
        // selection matters because the space key toggles only the last node of the one selection
        // path.
        setRootVisible(false);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        setCellRenderer(new PackageTreeRenderer());
        setCellEditor(new PackageTreeEditor());
        // Editing must be enabled for the tree to consult PackageTreeEditor at all; the editor
        // itself then limits editing to clicks on a checkbox.
        setEditable(true);
        
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Space flips the selected flag directly on the model node without going through
                // the cell editor. An empty selection and non-package nodes are ignored.
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    TreePath path = getSelectionPath();                    
                    if (path == null) {
                        return;
                    }
                    Object node = path.getLastPathComponent();                    
                    if (node instanceof PackageTreeModel.PackageNode) {
                        PackageTreeModel.PackageNode packageNode = (PackageTreeModel.PackageNode)node;
                        packageNode.setSelected(!packageNode.isSelected());
                    }
                }
            }
        });
    }
    
    protected class PackageTreeRenderer
    implements TreeCellRenderer
    {
        /**
         * The default renderer draws every node that is not a PackageNode, while the single
         * CheckBoxPanel is reused for all package rows.
         */
        private DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
        private CheckBoxPanel checkBoxRenderer = new CheckBoxPanel();
        
        /**
         * These colors are read from UIManager once, when the renderer is constructed.
         */
        private Color selectionForeground;
        private Color selectionBackground;
        private Color textForeground;
        private Color textBackground;
        
        public PackageTreeRenderer()
        {
            Font font = UIManager.getFont("Tree.font");
            if (font != null) {
                checkBoxRenderer.setFont(font);
            }
            selectionForeground = UIManager.getColor("Tree.selectionForeground");
            selectionBackground = UIManager.getColor("Tree.selectionBackground");
            textForeground = UIManager.getColor("Tree.textForeground");
            textBackground = UIManager.getColor("Tree.textBackground");
        }
        
        @Override
        public Component getTreeCellRendererComponent(
                JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            Component component;
            // Because the panel is shared, every call sets the text, check state, enabled state
            // and both colors, so nothing carries over from the previously painted row.
            if (value instanceof PackageTreeModel.PackageNode) {
                PackageTreeModel.PackageNode versionNode = (PackageTreeModel.PackageNode)value;
                
                // テキスト
                String text = PackageTree.this.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
                checkBoxRenderer.setText(text);
                
                // チェックボックス
                checkBoxRenderer.setSelected(versionNode.isSelected());
                // The checkbox appears disabled whenever the whole tree is disabled.
                checkBoxRenderer.setEnabled(PackageTree.this.isEnabled());
                
                // 描画 
                if (selected) {
                    checkBoxRenderer.setForeground(selectionForeground);
                    checkBoxRenderer.setBackground(selectionBackground);
                }
                else {
                    checkBoxRenderer.setForeground(textForeground);
                    checkBoxRenderer.setBackground(textBackground);
                }
                
                component = checkBoxRenderer;
            } 
            else {
                component = defaultRenderer.getTreeCellRendererComponent(
                        tree, value, selected, expanded, leaf, row, hasFocus);
            }
            return component;
        }
        
        public JCheckBox getCheckBox()
        {
            return checkBoxRenderer.getCheckBox();
        }
        
        public CheckBoxPanel getCheckBoxRenderer()
        {
            return checkBoxRenderer;
        }
    } // class: PackageTreeRenderer
    
    protected class PackageTreeEditor
    extends AbstractCellEditor
    implements TreeCellEditor
    {
        /**
         * This is a separate renderer instance, so the component handed out for editing is not the
         * panel the tree uses to paint other rows.
         */
        private PackageTreeRenderer renderer = new PackageTreeRenderer();
        
        /** The checkbox listener is added on the first edit only, as the checkbox is reused. */
        private boolean listening = false;
        
        @Override
        public Component getTreeCellEditorComponent(
                JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
        {
            Component editor = this.renderer.getTreeCellRendererComponent(
                    tree, value, isSelected, expanded, leaf, row, true);
            
            // チェックボックスの変化でセルをストップ
            if (editor instanceof CheckBoxPanel && !listening) {
                listening = true;
                ((CheckBoxPanel)editor).getCheckBox().addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e)
                    {
                        stopCellEditing();
                    }
                });
            }
            
            return editor;
        }
        
        @Override
        public Object getCellEditorValue()
        {
            // The value is the checkbox state, boxed as a Boolean and read after the click has
            // already toggled it.
            JCheckBox checkBox = this.renderer.getCheckBox();
            return checkBox.isSelected();
        }
        
        @Override
        public boolean isCellEditable(EventObject event)
        {
            // Null and non-mouse events return false, so editing never starts from the keyboard;
            // the space key is handled by the key listener instead.
            if (event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent)event;
                TreePath path = PackageTree.this.getPathForLocation(me.getX(), me.getY());
                if (path == null) {
                    return false;
                }
                // The panel is sized to the row bounds and laid out so its children get real
                // positions, then the click is moved into row-local coordinates. For a row at
                // x=20, y=40, a click at (21, 45) becomes (1, 5), which falls on the checkbox
                // because the left-aligned flow places it at x=1. A click on the label returns
                // false. The checkbox comes first, so its horizontal position does not depend on
                // label text left over from an earlier row.
                Rectangle rect = PackageTree.this.getPathBounds(path);
                Component rendererComponent = this.renderer.getCheckBoxRenderer();
                rendererComponent.setSize(rect.width, rect.height);
                rendererComponent.doLayout();
                Point p = new Point(me.getPoint());
                p.translate(-rect.x, -rect.y);
                Component hitComponent = rendererComponent.getComponentAt(p);
                Object node = path.getLastPathComponent();
                if (node instanceof PackageTreeModel.PackageNode) {
                    if (hitComponent instanceof JCheckBox) {
                        return true;
                    }
                }
            }
            
            return false;
        }
    } // class: PackageTreeEditor
    
    protected static class CheckBoxPanel
    extends JPanel
    {
        private JCheckBox checkBox;
        private JLabel label;
        
        public CheckBoxPanel()
        {
            // Left alignment with a one-pixel horizontal gap and no vertical gap keeps rows
            // compact, and baseline alignment lines the box up with the label text.
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 1, 0);
            layout.setAlignOnBaseline(true);
            this.setLayout(layout);
            
            add(checkBox = new JCheckBox());
            add(label = new JLabel());

            // チェックボックスのデフォルトの設定
            Boolean drawsFocusBorderAroundIcon = (Boolean)UIManager.get("Tree.drawsFocusBorderAroundIcon");
            // A missing Tree.drawsFocusBorderAroundIcon setting counts as false.
            this.checkBox.setFocusPainted((drawsFocusBorderAroundIcon != null) && drawsFocusBorderAroundIcon);
            this.checkBox.setBorderPaintedFlat(true);
            // Box and label are transparent, so the panel's own background, set per row by the
            // renderer, shows behind both.
            this.checkBox.setOpaque(false);
            this.checkBox.setBorder(null);
            this.label.setOpaque(false);
            this.label.setBorder(null);
            this.setBorder(null);
        }
        
        @Override // JPanel
        public void setForeground(Color fg)
        {
            // The null checks are needed because the JPanel superclass constructor can call this
            // before checkBox and label are assigned.
            super.setForeground(fg);
            
            if (label != null) {
                label.setForeground(fg);
            }
            if (checkBox != null) {
                checkBox.setForeground(fg);
            }
        }
        
        @Override // JPanel
        public void setBackground(Color bg)
        {
            // The same null checks as in setForeground apply. The color is copied to both children
            // so they match the panel.
            super.setBackground(bg);
            
            if (label != null) {
                label.setBackground(bg);
            }
            if (checkBox != null) {
                checkBox.setBackground(bg);
            }
        }
        
        public void setText(String text)
        {
            label.setText(text);
        }
        
        public void setSelected(boolean b)
        {
            checkBox.setSelected(b);
        }
        
        public boolean isSelected()
        {
            return checkBox.isSelected();
        }
        
        public JCheckBox getCheckBox()
        {
            return checkBox;
        }
        
        public JLabel getLabel()
        {
            return label;
        }
        
    } // class: CheckBoxPanel
}
