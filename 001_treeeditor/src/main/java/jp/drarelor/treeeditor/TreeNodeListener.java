package jp.drarelor.treeeditor;

import java.util.EventListener;

/**
 * {@link TreeNode} の変更を受け取るリスナです。
 */
public interface TreeNodeListener extends EventListener {
    /** プロパティ: テキスト(値は String)。 */
    public static final int PROPERTY_TEXT = 1;
    /** プロパティ: 展開状態(値は Boolean)。 */
    public static final int PROPERTY_EXPAND = 2;
    /** プロパティ: コンテンツ(値は RichContent、テキストノードは null)。 */
    public static final int PROPERTY_CONTENT = 3;
    /** プロパティ: ノードタイプ(値は Integer)。 */
    public static final int PROPERTY_NODE_TYPE = 4;
    /** 子ノードの操作: 追加。 */
    public static final int CHILD_ADDED = 0;
    /** 子ノードの操作: 削除。 */
    public static final int CHILD_REMOVED = 1;

    /**
     * 子ノードが追加・削除された時に呼ばれます。
     * @param source 変更元ノード
     * @param action {@link #CHILD_ADDED} または {@link #CHILD_REMOVED}
     * @param child 対象の子ノード
     */
    public void childChanged(TreeNode source, int action, TreeNode child);

    /**
     * 拡張情報が追加された時に呼ばれます。
     * @param source 変更元ノード
     * @param metadata 拡張情報
     */
    public void metadataAdded(TreeNode source, Metadata metadata);

    /**
     * 拡張情報が変更された時に呼ばれます。
     * @param source 変更元ノード
     * @param metadata 拡張情報
     */
    public void metadataChanged(TreeNode source, Metadata metadata);

    /**
     * 拡張情報が削除された時に呼ばれます。
     * @param source 変更元ノード
     * @param metadata 拡張情報
     */
    public void metadataRemoved(TreeNode source, Metadata metadata);

    /**
     * 拡張情報がまとめて更新された時に呼ばれます。
     * @param source 変更元ノード
     */
    public void metadatasUpdated(TreeNode source);

    /**
     * 親ノードが変更された時に呼ばれます。
     * @param source 変更元ノード
     * @param parent 新しい親ノード(外された場合は null)
     */
    public void parentChanged(TreeNode source, TreeNode parent);

    /**
     * プロパティが変更された時に呼ばれます。
     * @param source 変更元ノード
     * @param prop プロパティ種別(PROPERTY_*)
     * @param value 新しい値
     */
    public void propertyChanged(TreeNode source, int prop, Object value);
}
