/*
 * Builds a drop target that accepts copy or move and installs itself on the given component
 * through the DropTarget constructor, so constructing it is enough and the object need not be
 * kept.
 */
package jp.drarelor.treeeditor;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;

/**
 * コンポーネントに固定されるドロップターゲット。
 * UIResourceではないので、TransferHandlerの再設定で置き換えられない。
 */
public class FixedDropTarget extends DropTarget {

    private static final long serialVersionUID = 1L;

    /**
     * ドロップターゲットを生成して、コンポーネントに設定する。
     * @param component 対象コンポーネント。
     * @param listener リスナー。
     */
    public FixedDropTarget(Component component, DropTargetListener listener) {
        super(component, DnDConstants.ACTION_COPY_OR_MOVE, listener, true);
        if(component == null || listener == null) {
            throw new IllegalArgumentException();
        }
    }
}
