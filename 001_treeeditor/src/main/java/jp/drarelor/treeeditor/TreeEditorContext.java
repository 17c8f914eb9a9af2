/*
 * Holds a window's injected ComponentMaker and a changed flag. Edits go through execute, which
 * runs the operation and then marks the document changed; saving code clears the flag with
 * setChanged(false).
 */
package jp.drarelor.treeeditor;

import com.google.inject.Inject;

import jp.drarelor.tarp.desktop.ComponentMaker;
import jp.drarelor.treeeditor.op.NodeOp;

/**
 * ウィンドウごとの編集コンテキスト。編集操作を実行し、文書の変更を記録する。
 */
public class TreeEditorContext {

    /** コンポーネントメーカー(ウィンドウのインジェクターから注入される)。 */
    @Inject
    private ComponentMaker componentMaker;

    /** 文書が変更されたか。 */
    private boolean changed = false;

    /**
     * コンポーネントメーカーを取得する。
     * @return コンポーネントメーカー。
     */
    public ComponentMaker getComponentMaker() {
        return componentMaker;
    }

    /**
     * 編集操作を実行して、文書を変更ありにする。
     * @param op 編集操作。
     */
    public void execute(NodeOp op) {
        if(op == null) {
            throw new IllegalArgumentException();
        }
        op.execute();
        // The flag is set only after execute returns, so an operation that throws leaves the flag
        // as it was.
        changed = true;
    }

    /**
     * 文書が変更されたかを取得する。
     * @return 保存後に変更されていればtrue。
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * 変更状態を設定する。
     * @param changed 変更状態。
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
