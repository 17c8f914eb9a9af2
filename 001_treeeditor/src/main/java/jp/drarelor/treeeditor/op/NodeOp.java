package jp.drarelor.treeeditor.op;

/**
 * ツリーエディターの編集操作。{@code TreeEditorContext.execute} から実行される。
 */
public interface NodeOp {

    /**
     * 操作を実行する。
     */
    void execute();
}
