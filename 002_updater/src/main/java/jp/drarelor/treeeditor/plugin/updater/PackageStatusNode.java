/*
 * Acts as a tree node for one installed package, with two fixed child rows, name and version, and
 * shows whether the package is enabled as a checkbox through Checkable. getChildAt builds a new
 * KeyValueNode on every call, so getIndex matches children by their key and not by node identity.
 * isChecked reads PackageStatus.isDisabled, and setChecked sends the opposite flag to
 * UpdateService.setApplicationDisabled under the package id. The package whose id equals APP_ID
 * gets no checkbox and reports itself as not removable.
 */
package jp.drarelor.treeeditor.plugin.updater;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

import jp.drarelor.treeeditor.updater.PackageStatus;
import jp.drarelor.treeeditor.updater.UpdateService;

/**
 * アプリケーションのステータスノード。
 *
 *
 */
public class PackageStatusNode
	implements TreeNode, Checkable {

	/**
	 * 自身のApplication ID。
	 */
	public static final String APP_ID = "jp.drarelor.beitel.plugin.updater";

	
	/**
	 * ノードの数。
	 */
	private static final int PROPERTY_NODES = 2;

	/**
	 * 名前ノード位置。
	 */
	private static final int NAME_NODE_INDEX = 0;

	/**
	 * バージョンノード位置。
	 */
	private static final int VERSION_NODE_INDEX = 1;

	/*
	 * 名前ノードキー。
	 */
	private static final String NAME_NODE_KEY = "Name";

	/**
	 * バージョンノードキー。
	 */
	private static final String VERSION_NODE_KEY = "Version";


	/**
	 * アップデートサービス。
	 */
	private UpdateService updateService;

	/**
	 * 親ノード。
	 */
	private TreeNode parent;

	/**
	 * ステータス。
	 */
	private PackageStatus status;




	/**
	 * コンストラクタ。
	 *
	 * @param updateService アップデートサービス。
	 * @param parent 親
	 * @param status このノードのステータス。
	 */
	public PackageStatusNode(UpdateService updateService, TreeNode parent, PackageStatus status) {
		super();

		// The parent may be null, but the service and the status are required because the checkbox
		// and child methods dereference them.
		if ((updateService == null) || (status == null)) {
			throw new IllegalArgumentException();
		}

		this.updateService = updateService;
		this.parent = parent;
		this.status = status;

	}

	/**
	 * 削除可能か否かを返す。
	 * 自アプリは削除不可なのでfalseを返す。
	 *
	 * @return 削除可能か否か。
	 */
	public boolean isRemovable() {

		// The comparison is called on the constant, so a null id counts as removable instead of
		// throwing.
		if (APP_ID.equals(status.getId())) {
			return false;
		}
		return true;
	}


	/**
	 * ステータスを返す。
	 * 
	 * @return ステータス。
	 */
	public PackageStatus getStatus() {
		return this.status;
	}

	/*
	 * (non-Javadoc) @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration children() {
		// The enumerator calls getChildAt(0) and getChildAt(1), so each pass over the children
		// builds new KeyValueNode objects.
		return new TreeNodeEnumerator(this);
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int childIndex) {

		if (childIndex == NAME_NODE_INDEX) {
			// A new node is built on each call, so two calls give unequal objects; getIndex relies
			// on the key for that reason.
			return new KeyValueNode(this, NAME_NODE_KEY, status.getName());
		}

		if (childIndex == VERSION_NODE_INDEX) {
			return new KeyValueNode(this, VERSION_NODE_KEY, status.getVersion().getStringRepresentation());
		}

		// Any index other than 0 or 1 throws, which keeps this method consistent with
		// getChildCount returning 2.
		throw new ArrayIndexOutOfBoundsException();
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return PROPERTY_NODES;
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node) {

		if (node == null) {
			return -1;
		}

		if (!(node instanceof KeyValueNode)) {
			return -1;
		}

		KeyValueNode kvNode = (KeyValueNode) node;
		String key = kvNode.getKey();

		// Matching is by key alone, so a "Name" KeyValueNode that belongs to another package also
		// returns 0.
		if (key.equals(NAME_NODE_KEY)) {
			return NAME_NODE_INDEX;
		}

		if (key.equals(VERSION_NODE_KEY)) {
			return VERSION_NODE_INDEX;
		}

		return -1;
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		return this.parent;
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf() {
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The tree shows the package by its id, not by its name.
		return this.status.getId();
	}

	/* (non-Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.updater.Checkable#isChecked()
	 */
	public boolean isChecked() {

		// Checked means enabled, so a disabled package shows an unticked box.
		if (status.isDisabled()) {
			return false;
		}

		return true;		
	}

	/* (non-Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.updater.Checkable#setChecked(boolean)
	 */
	public void setChecked(boolean checked)throws IOException {
		String id = status.getId();
		// disable is the inverse of checked; for example, checked=true sends disable=false.
		boolean disable = true;

		if (checked) {
			disable = false;
		}
		// A failure in the service reaches the caller as an IOException.
		updateService.setApplicationDisabled(id, disable);
	}

	/* (non-Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.updater.Checkable#hasCheck()
	 */
	public boolean hasCheck(){
		// The plugin's own package is shown without a checkbox, so its isChecked value is ignored.
		if (APP_ID.equals(status.getId())) {
			return false;
		}

		return true;
	}
}
