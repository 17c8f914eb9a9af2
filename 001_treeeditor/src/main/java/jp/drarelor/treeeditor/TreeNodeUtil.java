package jp.drarelor.treeeditor;

/**
 * ノードの行移動を扱うユーティリティです。行はルート以外のノードのうち、
 * 祖先がすべて展開されているものを表示順に並べたものです。
 */
public class TreeNodeUtil {
    private TreeNodeUtil() {
    }

    /**
     * 1行上のノードを取得します。
     * <p>前の兄弟があればそれ(includeChild なら、その展開された子孫のうち最後の行)、
     * 無ければ親を返します。ルートは行を持たないので返しません。</p>
     * @param node 基準ノード
     * @param includeChild 前の兄弟の展開された子孫を含むか
     * @return 上のノード(無い場合は null)
     */
    public static TreeNode movePrevLineNode(TreeNode node, boolean includeChild) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        TreeNode parent = node.getParent();
        if (parent == null) {
            return null;
        }
        int index = parent.indexOf(node);
        if (index == 0) {
            // The root has no row, so the first top-level node has nothing above it.
            return (parent.getParent() == null) ? null : parent;
        }
        TreeNode ret = parent.getChild(index - 1);
        if (includeChild) {
            while (ret.isExpand() && ret.getChildrenCount() > 0) {
                ret = ret.getChild(ret.getChildrenCount() - 1);
            }
        }
        return ret;
    }

    /**
     * 1行下のノードを取得します。
     * <p>includeChild で、ノードが展開されて子を持てば最初の子を返します。
     * それ以外は自分の子孫を飛ばし、次の兄弟、無ければ祖先の次の兄弟を返します。</p>
     * @param node 基準ノード
     * @param includeChild 自分の子を含むか
     * @return 下のノード(無い場合は null)
     */
    public static TreeNode moveNextLineNode(TreeNode node, boolean includeChild) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        if (includeChild && node.isExpand() && node.getChildrenCount() > 0) {
            return node.getChild(0);
        }
        for (TreeNode current = node; current.getParent() != null;
                current = current.getParent()) {
            TreeNode parent = current.getParent();
            int index = parent.indexOf(current);
            if (index + 1 < parent.getChildrenCount()) {
                return parent.getChild(index + 1);
            }
        }
        return null;
    }

    /**
     * 表示上の次の行のノードを取得します。moveNextLineNode(node, true) と同じです。
     * @param node 基準ノード
     * @return 下のノード(無い場合は null)
     */
    public static TreeNode moveNextLineNode(TreeNode node) {
        return moveNextLineNode(node, true);
    }

    /**
     * ノードと子孫の数を数えます。
     * @param node ノード
     * @return ノード数
     */
    static int countNodes(TreeNode node) {
        int count = 1;
        for (int i = 0; i < node.getChildrenCount(); i++) {
            count += countNodes(node.getChild(i));
        }
        return count;
    }
}
