/*
 * Non-modal dialog showing update sites and installed applications from an UpdateService as a
 * tree. Clicking the check box area toggles an entry, and buttons add or remove sites, remove
 * applications and start new installs. Every change goes through updateService and is followed by
 * refresh, which rebuilds the whole model because nodes keep the state from when they were built.
 * Install fetches the site on a SwingWorker and opens a PackageListDialog when done. Errors from
 * each step are shown in an ExceptionDialog instead of being thrown.
 */
package jp.drarelor.treeeditor.plugin.updater;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.treeeditor.updater.UpdateService;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.ui.NewPackageFilter;
import jp.drarelor.updater.ui.PackageListDialog;

/**
 * アップデートサイトとインストール済みアプリケーションをツリーで表示し、管理するダイアログ。
 * <p>
 * チェックボックスでサイトとアプリケーションの有効・無効を切り替え、
 * サイトの追加と削除、アプリケーションの削除と新規インストールを行う。
 *
 */
public class UpdaterDialog
	extends JDialog {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * アップデートサービス。
	 */
	private UpdateService updateService;

	/**
	 * ツリー。
	 */
	private JTree tree;

	/**
	 * 削除アクション。
	 */
	private Action removeAction;

	/**
	 * コンストラクタ。
	 *
	 * @param owner オーナー。
	 * @param updateService アップデートサービス。
	 */
	public UpdaterDialog(Frame owner, UpdateService updateService) {
		// false makes the dialog non-modal, so the owner frame stays usable while it is open.
		super(owner, false);

		if (updateService == null) {
			throw new IllegalArgumentException();
		}

		this.updateService = updateService;

		setTitle("アップデートの管理");

		// init must run first, because refresh sets the model on the tree that init creates.
		init();
		refresh();

		setSize(480, 400);
		setLocationRelativeTo(owner);
	}

	/**
	 * UIを初期化する。
	 *
	 */
	private void init() {
		// Starts with an empty model until refresh; the root is hidden so sites and applications
		// appear as top-level rows.
		tree = new JTree(new DefaultTreeModel(null));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new CheckableRenderer());

		// チェックボックス部分のクリックで切り替える。
		tree.addMouseListener(new MouseAdapter() {
			// Only a press within the check box width from the row's left edge toggles. For
			// example, with a 16 px icon and a 4 px inset, presses left of bounds.x + 20 toggle
			// and presses further right only select the row.
			public void mousePressed(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return;
				}
				Rectangle bounds = tree.getPathBounds(path);
				if (e.getX() < bounds.x + getCheckBoxWidth()) {
					toggle(path.getLastPathComponent());
				}
			}
		});

		removeAction = new RemoveAction();
		// Keeps the remove button in step with the selection: it is enabled only for a removable
		// site or package node.
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				removeAction.setEnabled(isRemovable(tree.getSelectionPath()));
			}
		});
		// Nothing is selected when the dialog opens, so removal starts disabled.
		removeAction.setEnabled(false);

		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(new AddSiteAction()));
		buttons.add(new JButton(removeAction));
		buttons.add(new JButton(new InstallAction()));
		buttons.add(new JButton(new CloseAction()));
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * ツリーを作り直す。ノードは作成時点の状態を持つため、変更の度に呼び出す。
	 * 展開状態は全展開にする。
	 *
	 */
	private void refresh() {
		// If building the root node fails, the error is shown and the tree keeps its previous
		// model, unexpanded.
		try {
			tree.setModel(new DefaultTreeModel(new UpdateRootNode(updateService)));
		}
		catch (Exception e) {
			new ExceptionDialog(e).show();
			return;
		}

		// getRowCount is read again on each pass, and expanding a row adds the rows below it. The
		// loop therefore reaches the rows that earlier expansions reveal, and it ends with every
		// node expanded.
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/**
	 * チェックボックスを持つノードのチェック状態を反転し、ツリーを作り直す。
	 *
	 * @param node 対象ノード。
	 */
	private void toggle(Object node) {
		// Ignores clicks on non-Checkable nodes and on Checkable nodes whose hasCheck is false.
		if (!(node instanceof Checkable) || !((Checkable) node).hasCheck()) {
			return;
		}
		Checkable checkable = (Checkable) node;
		try {
			checkable.setChecked(!checkable.isChecked());
		}
		catch (Exception e) {
			new ExceptionDialog(e).show();
		}
		// Rebuilds even after a failed change, so the boxes show the state the service now
		// reports.
		refresh();
	}

	/**
	 * パスの末尾のノードが削除可能かを返す。
	 *
	 * @param path パス。
	 * @return 削除可能な場合true。
	 */
	private static boolean isRemovable(TreePath path) {
		// Null when nothing is selected.
		if (path == null) {
			return false;
		}
		Object node = path.getLastPathComponent();
		if (node instanceof UpdateSiteNode) {
			return ((UpdateSiteNode) node).getUpdateSite().isRemovable();
		}
		if (node instanceof PackageStatusNode) {
			return ((PackageStatusNode) node).isRemovable();
		}
		return false;
	}

	/**
	 * 行の左端からチェックボックスのアイコン右端までの幅を返す。
	 *
	 * @return 幅。
	 */
	private static int getCheckBoxWidth() {
		// Uses the look and feel's check box icon width, or 16 if there is no icon, plus a fresh
		// JCheckBox's left inset. With no icon and a 2 px inset, the result is 18.
		Icon icon = UIManager.getIcon("CheckBox.icon");
		int width = (icon != null) ? icon.getIconWidth() : 16;
		return new JCheckBox().getInsets().left + width;
	}

	/**
	 * チェックボックスを持つノードをチェックボックスで、それ以外を通常のラベルで描画するレンダラ。
	 *
	 *
	 */
	private static class CheckableRenderer
		extends DefaultTreeCellRenderer {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * チェックボックス。
		 */
		private JCheckBox checkBox = new JCheckBox();

		/* (non-Javadoc)
		 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {

			// One JCheckBox is reused for every row, so each call must reset text, state, colours
			// and font left over from the previous row.
			if ((value instanceof Checkable) && ((Checkable) value).hasCheck()) {
				checkBox.setText(value.toString());
				checkBox.setSelected(((Checkable) value).isChecked());
				// Painted opaque only when the row is selected, so the selection background shows
				// behind it; unselected rows let the tree background show through.
				checkBox.setOpaque(selected);
				checkBox.setBackground(getBackgroundSelectionColor());
				checkBox.setForeground(selected ? getTextSelectionColor() : getTextNonSelectionColor());
				checkBox.setFont(tree.getFont());
				return checkBox;
			}

			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * サイト追加アクション。
	 *
	 *
	 */
	private class AddSiteAction
		extends AbstractAction {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ。
		 *
		 */
		public AddSiteAction() {
			super("サイトの追加...");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Null means the user cancelled the site dialog, so nothing changes and no refresh
			// happens.
			String url = new NewUpdateSiteDialog(UpdaterDialog.this).showDialog();
			if (url == null) {
				return;
			}
			try {
				// The text is trimmed before parsing. A malformed URL throws inside the try and is
				// shown like any service error.
				updateService.addUpdateSite(new URL(url.trim()));
			}
			catch (Exception ex) {
				new ExceptionDialog(ex).show();
			}
			refresh();
		}
	}

	/**
	 * 選択されたサイトまたはアプリケーションの削除アクション。
	 *
	 *
	 */
	private class RemoveAction
		extends AbstractAction {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ。
		 *
		 */
		public RemoveAction() {
			super("削除");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Relies on the selection listener having enabled this action only for a removable
			// site or package node; anything that is not a site node is cast to PackageStatusNode.
			Object node = tree.getSelectionPath().getLastPathComponent();
			try {
				if (node instanceof UpdateSiteNode) {
					updateService.removeUpdateSite(((UpdateSiteNode) node).getUpdateSite().getURL());
				}
				else {
					PackageStatusNode psNode = (PackageStatusNode) node;
					// Yes removes the application and its settings, No removes only the
					// application, and Cancel aborts.
					int answer = JOptionPane.showConfirmDialog(UpdaterDialog.this,
							"アプリケーション「" + psNode.getStatus().getName() + "」を削除します。\n"
							+ "削除は次回、再起動時に行われます。\n"
							+ "アプリケーションの設定も削除しますか？",
							"アプリケーションの削除", JOptionPane.YES_NO_CANCEL_OPTION);
					// Cancel, or closing the confirm box (CLOSED_OPTION), returns without changing
					// anything or refreshing.
					if ((answer != JOptionPane.YES_OPTION) && (answer != JOptionPane.NO_OPTION)) {
						return;
					}
					updateService.removeApplication(psNode.getStatus().getId(), answer == JOptionPane.YES_OPTION);
				}
			}
			catch (Exception ex) {
				new ExceptionDialog(ex).show();
			}
			refresh();
		}
	}

	/**
	 * 新規アプリケーションのインストールアクション。
	 * 更新サイトを別スレッドで読み込み、未インストールのパッケージを一覧表示する。
	 *
	 *
	 */
	private class InstallAction
		extends AbstractAction {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ。
		 *
		 */
		public InstallAction() {
			super("新規インストール...");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Disabled while fetching so a second fetch cannot start; done re-enables it on the
			// event thread, even on failure.
			setEnabled(false);

			new SwingWorker<UpdateSite, Object>() {
				// Runs off the event thread, so a slow site does not freeze the dialog.
				protected UpdateSite doInBackground() throws Exception {
					return updateService.getFetcher().fetch();
				}

				protected void done() {
					setEnabled(true);
					try {
						// get rethrows a failure from doInBackground wrapped in an
						// ExecutionException; the catch below unwraps its cause before showing it.
						PackageListDialog dialog = new PackageListDialog(UpdaterDialog.this, get());
						dialog.setTitle("新規アプリケーションのインストール");
						dialog.setPackageFilter(new NewPackageFilter());
						dialog.setLocationRelativeTo(UpdaterDialog.this);
						dialog.setVisible(true);
					}
					catch (Exception ex) {
						Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
						new ExceptionDialog(cause).show();
					}
				}
			}.execute();
		}
	}

	/**
	 * 閉じるアクション。
	 *
	 *
	 */
	private class CloseAction
		extends AbstractAction {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ。
		 *
		 */
		public CloseAction() {
			super("閉じる");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Closes and releases this dialog only; the update service is left untouched.
			dispose();
		}
	}
}
