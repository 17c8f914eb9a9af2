/*
 * Acts as a leaf tree node for one update site, labelled by the site's URL, and shows whether the
 * site is enabled as a checkbox through Checkable. isChecked reads UpdateSite.isDisabled, and
 * setChecked sends the opposite flag to UpdateService.setUpdateSiteDisabled under the site's URL.
 * hasCheck defers to UpdateSite.hasDisabled, so the site itself decides whether a checkbox
 * appears.
 */
package jp.drarelor.treeeditor.plugin.updater;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

import jp.drarelor.treeeditor.updater.UpdateService;
import jp.drarelor.treeeditor.updater.UpdateSite;

/**
 * アップデートサイトのノード。
 *
 *
 */
public class UpdateSiteNode
	implements TreeNode, Checkable {

	/**
	 * アップデートサービス。
	 */
	private UpdateService updateService;

	/**
	 * 親ノード。
	 */
	private TreeNode parent;

	/**
	 * アップデートサイト。
	 */
	private UpdateSite updateSite;

	/**
	 * コンストラクタ。
	 *
	 * @param updateService アップデートサービス。
	 * @param parent 親ノード。
	 * @param site アップデートサイト。
	 */
	public UpdateSiteNode(UpdateService updateService, TreeNode parent, UpdateSite site) {
		super();

		// The parent may be null, but the service and the site are required because every other
		// method dereferences them.
		if ((updateService == null) || (site == null)) {
			throw new IllegalArgumentException();
		}

		this.updateService = updateService;
		this.parent = parent;
		this.updateSite = site;
	}


	/**
	 * アップデートサイトを返す。
	 * 
	 * @return アップデートサイト。
	 */
	public UpdateSite getUpdateSite() {
		// The sites group's getIndex uses this to match the node by the reference of the site it
		// wraps.
		return this.updateSite;
	}

	/*
	 * (non-Javadoc) @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration children() {
		// With no children, this enumerator reports no elements from the first call.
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
		// Every index throws, which matches getChildCount returning 0.
		throw new ArrayIndexOutOfBoundsException();
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return 0;
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node) {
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
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		// A site that cannot be removed is labelled "(Main) " followed by its URL; any other site
		// shows the bare URL.
		if (!updateSite.isRemovable()) {
			return new StringBuilder("(Main) ").append(updateSite.getURL().toString()).toString();

		} 
		else {
			return updateSite.getURL().toString();
		}
	}

	/* (non-Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.updater.Checkable#isChecked()
	 */
	public boolean isChecked() {

		if (updateSite.isDisabled()) {
			return false;
		}

		return true;	
	}

	/* (non-Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.updater.Checkable#setChecked(boolean)
	 */
	public void setChecked(boolean checked)throws IOException {
		URL url = updateSite.getURL();
		// disable is the inverse of checked; for example, checked=false sends disable=true for
		// this URL.
		boolean disable = true;

		if (checked) {
			disable = false;
		}
		// A failure in the service reaches the caller as an IOException.
		updateService.setUpdateSiteDisabled(url, disable);
	}

	/* (non-Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.updater.Checkable#hasCheck()
	 */
	public boolean hasCheck(){
		// When this returns false, the value from isChecked is ignored, as the Checkable contract
		// says.
		return updateSite.hasDisabled();
	}
}
