/*
 * Label that shows an image node as a thumbnail. The constructor reads the bytes from the model's
 * DataStore through the node's ImageContent, decodes them with ImageIO and shrinks them to fit the
 * configured thumbnail size. If reading fails it shows an error text with the file name instead.
 * dispose clears the icon and flushes the kept image.
 */
package jp.drarelor.treeeditor.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import jp.drarelor.treeeditor.TreeEditorConfig;
import jp.drarelor.treeeditor.TreeEditorContext;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.TreeNodePanel;

/**
 * 画像ノードの画像を、設定のサムネイルサイズに縮小して表示するラベル。
 */
public class ImageLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /** 表示している画像。 */
    private Image image = null;

    /**
     * ラベルを生成する。
     * @param context コンテキスト。
     * @param panel 所属するノードパネル。
     * @param node 画像ノード。
     */
    public ImageLabel(TreeEditorContext context, TreeNodePanel panel, TreeNode node) {
        if(panel == null || node == null) {
            throw new IllegalArgumentException();
        }
        ImageContent content = (ImageContent)node.getContent();
        InputStream in = null;
        try {
            in = content.getInputStream(panel.getTreeEditorPanel().getModel().getDataStore());
            BufferedImage source = ImageIO.read(in);
            // ImageIO.read returns null when no reader accepts the format, and throwing
            // IOException sends that case to the same error text as a read failure.
            if(source == null) {
                throw new IOException();
            }
            int size = TreeEditorConfig.getInstance().getThumbnailSize();
            // The longer side is fitted to the thumbnail size and never enlarged: a 400x200 image
            // with size 100 gives scale 0.25 and 100x50, while a 60x40 image keeps scale 1.0.
            double scale = Math.min(1.0, (double)size
                    / Math.max(source.getWidth(), source.getHeight()));
            // Rounding can give 0 for a very thin image, so each side is at least 1 pixel; for
            // example, 1000x2 at scale 0.1 gives 100x1.
            int w = Math.max(1, (int)Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int)Math.round(source.getHeight() * scale));
            // An image that needs no shrinking is used as decoded, with no scaled copy.
            image = (scale < 1.0) ? source.getScaledInstance(w, h, Image.SCALE_SMOOTH) : source;
            setIcon(new ImageIcon(image));
        } catch(IOException e) {
            setText("画像を表示できません: " + content.getFilename());
        } finally {
            // The stream is closed on every path, including a failed decode.
            TreeNodeDataManager.close(in);
        }
        setVerticalAlignment(TOP);
        setHorizontalAlignment(LEFT);
    }

    /**
     * 画像を解放する。
     */
    public void dispose() {
        setIcon(null);
        if(image != null) {
            image.flush();
            image = null;
        }
    }
}
