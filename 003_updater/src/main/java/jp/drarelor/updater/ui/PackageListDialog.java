/*
 * Shows the packages of an update site as a checkable tree built from a PackageTreeModel, with an
 * install button on the right and a close button below. The tree drives the buttons: any node
 * change enables the install action only while some package is checked, and selecting a package
 * node enables the info action. Callers set a PackageFilter and the packages to check before
 * showing the dialog, and may swap the install action. The default DefaultInstallAction reads the
 * checked list through getSelectedPackageEntryList.
 */
package jp.drarelor.updater.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.ui.internal.PackageTree;
import jp.drarelor.updater.ui.internal.PackageTreeModel;

/**
 * パッケージのリストを表示するダイアログ。
 * <p>
 * PackageTreeModelからPackageTreeを構築して表示する。
 * @see PackageTreeModel
 * @see PackageTree
 *
 */
public class PackageListDialog extends JDialog {

    /** アップデートサイト */
    private UpdateSite updateSite;

    /** パッケージツリーモデル */
    private PackageTreeModel model;
    /** パッケージツリーを表示するためのJTree */
    private JTree tree;

    // 各種コンポーネント
    private Action installAction;
    private JButton installButton;
    private Action cancelAction = new CancelAction();
    private Action showPackageInfoAction = new ShowPackageInfoAction();

    /**
     * 取り消し・中止アクション。
     * <p>
     * パッケージインストールを行わずにダイアログを閉じるのに利用する。
     *
     */
    protected class CancelAction extends AbstractAction {

        public CancelAction() {
            super("閉じる");
        }

        /**
         * Only hides the dialog; nothing is installed and the model's check state is left as it
         * is.
         */
        public void actionPerformed(ActionEvent e) {
            // ダイアログを閉じる
            setVisible(false);

        }

    }

    /**
     * パッケージ情報を表示するアクション。
     * <p>
     * 現在は何も処理を行わない。
     *
     */
    protected class ShowPackageInfoAction extends AbstractAction {

        public ShowPackageInfoAction() {
            super("パッケージの情報");
        }

        public void actionPerformed(ActionEvent e) {
        }

    }

    public PackageListDialog(Frame frame, UpdateSite updateSite) {
        // Created without the modal flag, unlike the installer dialog.
        super(frame);

        init(updateSite);
    }

    public PackageListDialog(Dialog dialog, UpdateSite updateSite) {
        super(dialog);

        init(updateSite);
    }

    protected void init(UpdateSite updateSite) {
        this.updateSite = updateSite;

        setTitle("パッケージリスト");

        // The default action needs this dialog so it can hide it after a successful install. It
        // must exist before initContentPane, which binds it to the install button.
        installAction = new DefaultInstallAction(this);
        initContentPane(getContentPane());

        setSize(400, 300);

    }

    protected void initContentPane(Container container) {
        container.setLayout(new BorderLayout(5, 5));

        // メインパネル
        container.add(createMainPanel(), BorderLayout.CENTER);

        // 下部パネル
        container.add(createSouthPanel(), BorderLayout.SOUTH);

    }

    protected JComponent createMainPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(5, 5));
        Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 0, 2);
        panel.setBorder(BorderFactory.createCompoundBorder(
                emptyBorder,
                BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5))));

        // アップデートサイト情報からパッケージリストを生成
        model = new PackageTreeModel(updateSite);
        // The tree is built once from the site passed to init; filters and checks set later go
        // through this model.
        tree = new PackageTree(model);

        JScrollPane sp = new JScrollPane(tree,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(sp, BorderLayout.CENTER);
        panel.add(createEastPanel(), BorderLayout.EAST);

        model.addTreeModelListener(new TreeModelListener() {

            public void treeStructureChanged(TreeModelEvent e) { }
            public void treeNodesRemoved(TreeModelEvent e) { }
            public void treeNodesInserted(TreeModelEvent e) { }

            public void treeNodesChanged(TreeModelEvent e) {
                // Reads the installAction field at event time, so an action set later with
                // setInstallAction is also enabled only while at least one package is checked.
                // Until the first change event, the action keeps its initial enabled state.
                installAction.setEnabled(!model.getCheckedPackageEntryList().isEmpty());

            }

        });

        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){

            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = tree.getSelectionPath();
                showPackageInfoAction.setEnabled(path != null && path.getLastPathComponent() instanceof PackageTreeModel.PackageNode);
            }

        });

        // Sets the initial state the same way, since the listener only fires on later selection
        // changes; with no selection the info action starts disabled.
        TreePath path = tree.getSelectionPath();
        showPackageInfoAction.setEnabled(path != null && path.getLastPathComponent() instanceof PackageTreeModel.PackageNode);

        return panel;
    }

    protected JComponent createEastPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 5));
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        // インストールボタン
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = GridBagConstraints.RELATIVE;
        gc.insets = new Insets(3, 0, 3, 0);
        gc.fill = GridBagConstraints.BOTH;
        installButton = new JButton(installAction);
        panel.add(installButton, gc);

        // GridBagLayout copies the constraints at add time, so raising weighty only affects the
        // empty filler panel. The filler takes the spare height and keeps the button at the top.
        gc.weighty = 1d;
        panel.add(new JPanel(), gc);

        return panel;
    }

    protected JComponent createSouthPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));

        panel.add(new JButton(cancelAction));
        return panel;
    }

    /**
     * 更新するパッケージをアイテムとして表示するフィルタを設定する。
     * <p>
     * 新しいパッケージのみ表示したい場合には、「新しいパッケージ」を判定するフィルタを設定する。<br>
     * 既に存在するパッケージをアップデートしたい場合は「存在するパッケージ」かどうかを判定するフィルタを設定する。
     *
     */
    public void setPackageFilter(PackageFilter filter) {
        model.setPackageFilter(filter);
    }

    public PackageFilter getPackageFilter() {
        return model.getPackageFilter();
    }

    /**
     * 更新するパッケージを設定する。
     * <p>
     * ダイアログ表示前にこのメソッドを実行して、どのパッケージを配信するかを決定する。
     * @param updatedPackageList 更新するパッケージのリスト
     */
    public void checkPacakge(List<PackageEntry> updatedPackageList) {
        // Checks the given entries, then expands each one's parent so the checked package row is
        // visible, e.g. a path root, group, package expands root to group. Entries without a node
        // in the tree are skipped.
        model.checkPackage(updatedPackageList);

        // 選択したパッケージに移動
        for(PackageEntry packageEntry : updatedPackageList) {
            TreeNode node = model.getPackageNode(packageEntry);
            if(node != null) {
                TreeNode[] path = model.getPathToRoot(node);
                tree.expandPath(new TreePath(path).getParentPath());
            }
        }
    }

    /**
     * インストールアクションを設定する。
     * @param installAction
     */
    public void setInstallAction(Action installAction) {
        // The field is replaced too, so the tree-model listener enables and disables the new
        // action. The button already exists, since init builds it.
        this.installAction = installAction;
        installButton.setAction(installAction);
    }

    public Action getInstallAction() {
        return installAction;
    }

    public UpdateSite getUpdateSite() {
        return updateSite;
    }

    /**
     * ダイアログでアップデート/インストールを実行したいアイテムのリストを返す。
     */
    public List<PackageEntry> getSelectedPackageEntryList() {
        // Reflects the check state at the moment of the call.
        return model.getCheckedPackageEntryList();
    }
}
