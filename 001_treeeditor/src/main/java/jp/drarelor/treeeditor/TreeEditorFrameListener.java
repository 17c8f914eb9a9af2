package jp.drarelor.treeeditor;

import java.awt.event.MouseEvent;
import java.util.EventListener;

/**
 * {@link TreeEditorFrame} の出来事を受け取るリスナー。
 */
public interface TreeEditorFrameListener extends EventListener {

    /**
     * ウィンドウが表示された後に呼ばれる。
     * @param frame 開始したウィンドウ。
     */
    void frameStarted(TreeEditorFrame frame);

    /**
     * ノードがクリックされたときに呼ばれる。
     * @param frame ウィンドウ。
     * @param node クリックされたノード。
     * @param e マウスイベント。
     */
    void mouseClicked(TreeEditorFrame frame, TreeNode node, MouseEvent e);
}
