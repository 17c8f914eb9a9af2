/*
 * Serves as the root of the updater tree, with exactly two child groups built once in the
 * constructor: update sites at index 0 and installed packages at index 1. Each group reads its
 * array from UpdateService once, when it is constructed. After that it builds a new UpdateSiteNode
 * or PackageStatusNode on every getChildAt call, so its getIndex finds a child by comparing the
 * wrapped UpdateSite or PackageStatus by reference. This code never reloads the arrays, so later
 * changes in the service appear only in a newly built root.
 */
package jp.drarelor.treeeditor.plugin.updater;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import jp.drarelor.treeeditor.updater.PackageStatus;
import jp.drarelor.treeeditor.updater.UpdateService;
import jp.drarelor.treeeditor.updater.UpdateSite;
import jp.drarelor.updater.version.VersionFormatException;

/**
 * ルートノード。
 *
 *
 */
public class UpdateRootNode
	implements TreeNode {

	/**
	 * アプリケーションサービス。
	 */
	private UpdateService updateService;

	/**
	 * 子ノード。
	 */
	private Vector<TreeNode> nodes;

	/**
	 * コンストラクタ。
	 *
	 * @param updateService アプリケーションサービス。
	 *
	 * @throws IOException サービスへのアクセス失敗。
	 * @throws VersionFormatException バージョン形式不正。
	 */
	public UpdateRootNode(UpdateService updateService)throws IOException, VersionFormatException {
		super();

		if (updateService == null) {
			throw new IllegalArgumentException();
		}

		// The inner groups' getChildAt methods read this outer field, not the argument passed to
		// their constructors.
		this.updateService = updateService;
		this.nodes = new Vector<TreeNode>();

		// The order of these two adds fixes the indices: sites are 0 and packages are 1. An
		// IOException or VersionFormatException from either service call ends the constructor.
		this.nodes.add(new UpdateSitesNode(updateService));
		this.nodes.add(new PackagesNode(updateService));
	}

	/*
	 * (non-Javadoc) @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration children() {
		// Enumerates the Vector directly, unlike the groups, which go through TreeNodeEnumerator.
		return nodes.elements();		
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
		return nodes.elementAt(childIndex);
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return nodes.size();
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node) {
		// indexOf uses equals, and the inner node classes do not override it, so only the exact
		// instances held here are found; any other node gives -1.
		return nodes.indexOf(node);
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		// This is the root, so it has no parent.
		return null;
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
		return "更新サービス";
	}

	/**
	 * アップデートサイトのノード。
	 *
	 *
	 */
	private class UpdateSitesNode
		implements TreeNode {

		/**
		 * アップデートサイトの配列。
		 */
		private UpdateSite[] sites;

		/**
		 * コンストラクタ。
		 *
		 * @param updateService アプリケーションサービス。
		 */
		public UpdateSitesNode(UpdateService updateService)throws IOException{
			super();

			if (updateService == null) {
				throw new IllegalArgumentException();
			}

			// The sites are captured once here, so getChildCount and getChildAt both work from
			// this one array.
			sites = updateService.getUpdateSites();
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#children()
		 */
		public Enumeration children() {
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
			// A new leaf is built on each call, with this group as its parent.
			return new UpdateSiteNode(updateService, this, sites[childIndex]);
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#getChildCount()
		 */
		public int getChildCount() {
			return sites.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
		 */
		public int getIndex(TreeNode node) {

			if (node == null) {
				return -1;
			}

			if (!(node instanceof UpdateSiteNode)) {
				return -1;
			}

			UpdateSiteNode usNode = (UpdateSiteNode) node;
			UpdateSite us = usNode.getUpdateSite();

			for (int i = 0; i < sites.length; i++) {
				// The comparison is by reference: a node that wraps a different but equal
				// UpdateSite object gives -1.
				if (sites[i] == us) {
					return i;
				}
			}

			return -1;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#getParent()
		 */
		public TreeNode getParent() {
			return UpdateRootNode.this;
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
		public String toString(){
			return "Update Site";
		}
	}


	/**
	 * パッケージノード。
	 *
	 *
	 */
	private class PackagesNode
		implements TreeNode {

		/**
		 * パッケージの配列。
		 */
		private PackageStatus[] packages;

		/**
		 * コンストラクタ。
		 *
		 * @param updateService アプリケーションサービス。
		 * 
		 * @throws IOException サービスへのアクセス失敗。
		 * @throws VersionFormatException バージョン形式不正。
		 */
		public PackagesNode(UpdateService updateService)throws IOException, VersionFormatException{
			super();

			if (updateService == null) {
				throw new IllegalArgumentException();
			}

			this.packages = updateService.getPackages();
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#children()
		 */
		public Enumeration children() {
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
			// As with the sites, a new PackageStatusNode is built on each call and points back to
			// this group.
			return new PackageStatusNode(updateService, this, packages[childIndex]);
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#getChildCount()
		 */
		public int getChildCount() {
			return packages.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
		 */
		public int getIndex(TreeNode node) {

			if (node == null) {
				return -1;
			}

			if (!(node instanceof PackageStatusNode)) {
				return -1;
			}

			PackageStatusNode psNode = (PackageStatusNode) node;
			PackageStatus status = psNode.getStatus();

			for (int i = 0; i < packages.length; i++) {
				// The status is matched by reference against the array captured in the
				// constructor.
				if (packages[i] == status) {
					return i;
				}
			}

			return -1;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeNode#getParent()
		 */
		public TreeNode getParent() {
			// Both groups use the enclosing root instance as their parent.
			return UpdateRootNode.this;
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
		public String toString(){
			return "アプリケーション";
		}
	}
}
