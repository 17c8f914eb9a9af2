/*
 * Tree model for one update site: the root holds a label node for each package definition, and
 * each label node holds a PackageNode for every version the filter accepts, in the order of the
 * site's package set. Each PackageNode keeps its own check state; valueForPathChanged passes
 * Boolean edits to it, and checkPackage and getCheckedPackageEntryList find nodes by entry
 * identity. Both the constructor and setPackageFilter rebuild every node through build, which
 * clears all checks and notifies listeners.
 */
package jp.drarelor.updater.ui.internal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.drarelor.updater.site.PackageDefEntry;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.ui.PackageFilter;

/**
 * アップデートサイトのパッケージを表すツリーモデル。
 * <p>
 * ルートの下にパッケージ定義ごとのノード（ラベルを表示）、その下にフィルタが受け入れたバージョンごとの
 * {@link PackageNode}を新しい順に置く。受け入れたバージョンの無いパッケージ定義は表示しない。
 *
 */
public class PackageTreeModel extends DefaultTreeModel {

    /**
     * パッケージの1つのバージョンを表すノード。チェックの状態を持つ。
     */
    public class PackageNode extends DefaultMutableTreeNode {

        /**
         * Matched by reference in getPackageNode, so only the same entry instance finds this node.
         */
        private PackageEntry packageEntry;
        private boolean selected;

        public PackageNode(PackageEntry packageEntry) {
            // allowsChildren is false, so the node is a leaf.
            super(packageEntry, false);
            this.packageEntry = packageEntry;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * チェックの状態を設定する。変化した場合はモデルのリスナに通知する。
         */
        public void setSelected(boolean selected) {
            if (this.selected != selected) {
                this.selected = selected;
                // nodeChanged is the enclosing model's method; listeners are notified only when
                // the state really changes.
                nodeChanged(this);
            }
        }

        @Override
        public String toString() {
            // The row shows only the version; the package label comes from the parent node.
            return packageEntry.getVersion().getStringRepresentation();
        }
    }

    private UpdateSite updateSite;
    private PackageFilter packageFilter;
    private DefaultMutableTreeNode rootNode;

    /**
     * フィルタ無しで全パッケージを表示するモデルを作成する。
     * @param updateSite アップデートサイト
     */
    public PackageTreeModel(UpdateSite updateSite) {
        // super must be called first, so the root already exists before the null check.
        super(new DefaultMutableTreeNode());
        if (updateSite == null) {
            throw new IllegalArgumentException();
        }
        this.updateSite = updateSite;
        rootNode = (DefaultMutableTreeNode)getRoot();
        build();
    }

    /**
     * ノードを作り直す。チェックは外れ、ノードの変更としても通知する。
     */
    private void build() {
        // Old nodes are discarded together with their check states.
        rootNode.removeAllChildren();
        for (PackageDefEntry packageDef : updateSite.getPacakgeDefList()) {
            // 同じIDの定義が複数ある場合はアップデートサイトが採用した定義だけを使う
            SortedSet<PackageEntry> packageSet = updateSite.getPackageSet(packageDef.getId());
            // Skips a definition that is not the one the site returns for its id, so a duplicate
            // id gets one node, and skips ids that have no versions.
            if (updateSite.getPackageDef(packageDef.getId()) != packageDef || packageSet == null) {
                continue;
            }
            DefaultMutableTreeNode defNode = new DefaultMutableTreeNode(packageDef.getLabel());
            for (PackageEntry packageEntry : packageSet) {
                if (packageFilter == null || packageFilter.accept(updateSite, packageEntry)) {
                    defNode.add(new PackageNode(packageEntry));
                }
            }
            // A definition whose versions the filter all rejected is left out.
            if (defNode.getChildCount() > 0) {
                rootNode.add(defNode);
            }
        }
        reload();
        // reloadは構造の変更だけを通知するので、チェックの変化を待つリスナにも伝える
        nodeChanged(rootNode);
    }

    /**
     * 表示するパッケージのフィルタを設定し、ツリーを作り直す。
     * @param packageFilter フィルタ。nullの場合は全パッケージを表示する
     */
    public void setPackageFilter(PackageFilter packageFilter) {
        // null shows every version; any change rebuilds the tree and clears the checks.
        this.packageFilter = packageFilter;
        build();
    }

    public PackageFilter getPackageFilter() {
        return packageFilter;
    }

    /**
     * 全ての{@link PackageNode}をツリーの順に返す。
     */
    private List<PackageNode> getPackageNodes() {
        List<PackageNode> list = new ArrayList<PackageNode>();
        // Preorder visits definitions in order and, within each, their versions, which is the
        // order that callers receive.
        for (Enumeration<?> e = rootNode.preorderEnumeration(); e.hasMoreElements();) {
            Object node = e.nextElement();
            if (node instanceof PackageNode) {
                list.add((PackageNode)node);
            }
        }
        return list;
    }

    /**
     * パッケージのノードを返す。
     * @param packageEntry パッケージ
     * @return ノード。表示されていない場合はnull
     */
    public PackageNode getPackageNode(PackageEntry packageEntry) {
        for (PackageNode node : getPackageNodes()) {
            if (node.packageEntry == packageEntry) {
                return node;
            }
        }
        return null;
    }

    /**
     * パッケージをチェックする。表示されていないパッケージは無視する。
     * @param packageEntryList チェックするパッケージのリスト
     */
    public void checkPackage(List<PackageEntry> packageEntryList) {
        // Each entry is a linear search over all nodes; entries that are not shown are skipped.
        for (PackageEntry packageEntry : packageEntryList) {
            PackageNode node = getPackageNode(packageEntry);
            if (node != null) {
                node.setSelected(true);
            }
        }
    }

    /**
     * チェックされたパッケージをツリーの順に返す。
     */
    public List<PackageEntry> getCheckedPackageEntryList() {
        List<PackageEntry> list = new ArrayList<PackageEntry>();
        for (PackageNode node : getPackageNodes()) {
            if (node.isSelected()) {
                list.add(node.packageEntry);
            }
        }
        return list;
    }

    /**
     * チェックボックスのエディタの値（Boolean）を{@link PackageNode}のチェックに反映する。
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        Object node = path.getLastPathComponent();
        // Boolean values come from the checkbox editor; anything else falls back to the default
        // behaviour, which replaces the node's user object.
        if (node instanceof PackageNode && newValue instanceof Boolean) {
            ((PackageNode)node).setSelected((Boolean)newValue);
        } else {
            super.valueForPathChanged(path, newValue);
        }
    }
}
