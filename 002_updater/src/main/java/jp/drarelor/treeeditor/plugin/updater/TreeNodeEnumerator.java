/*
 * Enumerates a TreeNode's children by index, asking the node for getChildCount on every
 * hasMoreElements call and for getChildAt on every nextElement call, so it follows the node's
 * current child count.
 */
package jp.drarelor.treeeditor.plugin.updater;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * TreeNodeインタフェイスからEnumerationを返す時の
 * Utility objectです。
 *
 *
 */
public class TreeNodeEnumerator
	implements Enumeration<TreeNode> {

	/**
	 * 列挙対象のノード。
	 */
	private TreeNode node;

	/**
	 * 次に返す添え字。
	 */
	private int index;

	/**
	 * コンストラクタ。
	 *
	 * @param node 列挙対象のノード。
	 */
	public TreeNodeEnumerator(TreeNode node) {
		super();

		if (node == null) {
			throw new IllegalArgumentException();
		}

		this.node = node;
		index = 0;

	}


	/*
	 * (non-Javadoc) @see java.util.Enumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {

		if (index < node.getChildCount()) {
			return true;
		} 
		else {
			return false;
		}

	}


	/*
	 * (non-Javadoc) @see java.util.Enumeration#nextElement()
	 */
	public TreeNode nextElement() {
		// There is no bounds check here; calling past the end depends on the node's getChildAt
		// throwing, as the nodes in this package do with ArrayIndexOutOfBoundsException.
		TreeNode target = node.getChildAt(index);
		index++;

		return target;
	}

}
