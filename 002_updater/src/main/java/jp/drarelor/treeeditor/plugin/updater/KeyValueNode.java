package jp.drarelor.treeeditor.plugin.updater;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * キーと値を &quot;キー: 値&quot; の形で表示する葉ノード。
 *
 *
 */
public class KeyValueNode
	implements TreeNode {

	/**
	 * 親ノード。
	 */
	private TreeNode parent;

	/**
	 * キー。
	 */
	private String key;

	/**
	 * 値。
	 */
	private String value;

	/**
	 * コンストラクタ。
	 *
	 * @param parent 親ノード。
	 * @param key キー。
	 * @param value 値。
	 */
	public KeyValueNode(TreeNode parent, String key, String value) {
		super();

		if (key == null) {
			throw new IllegalArgumentException();
		}

		this.parent = parent;
		this.key = key;
		this.value = value;
	}

	/**
	 * キーを返す。
	 *
	 * @return キー。
	 */
	public String getKey() {
		return this.key;
	}

	/*
	 * (non-Javadoc) @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration children() {
		return new TreeNodeEnumerator(this);
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return false;
	}


	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int childIndex) {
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
		return new StringBuilder(this.key).append(": ").append(this.value).toString();
	}
}
