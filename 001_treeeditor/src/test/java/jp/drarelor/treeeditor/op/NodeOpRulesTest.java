/*
 * Checks combine and divide rules on a root with four children in the order text1, text2, image,
 * text3. Only text1 is combinable; text2 (just before the image), the image and the last child
 * text3 are not. Neither the image node nor the root can be divided at position 0.
 */
package jp.drarelor.treeeditor.op;

import static org.junit.Assert.*;

import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.image.ImageContent;

import org.junit.Test;

/**
 * 操作の可否判定のうち、編集の通しテストで通らない規則を確かめる。
 */
public class NodeOpRulesTest {

    @Test
    public void onlyTextNodesAreDividedOrCombined() {
        TreeNode root = new TreeNode();
        TreeNode text1 = new TreeNode();
        TreeNode text2 = new TreeNode();
        TreeNode image = new TreeNode();
        // Giving the node an image content with a file name and key makes it the one non-text
        // child.
        image.setContent(new ImageContent("a.png", "key"));
        TreeNode text3 = new TreeNode();
        root.add(text1);
        root.add(text2);
        root.add(image);
        root.add(text3);

        assertTrue(CombineNodeOp.isCombinable(text1));
        assertFalse(CombineNodeOp.isCombinable(text2));
        assertFalse(CombineNodeOp.isCombinable(image));
        assertFalse(CombineNodeOp.isCombinable(text3));
        assertFalse(DivideNodeOp.isDividable(image, 0));
        assertFalse(DivideNodeOp.isDividable(root, 0));
    }
}
