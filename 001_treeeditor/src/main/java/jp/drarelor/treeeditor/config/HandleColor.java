/*
 * Holds the five colours used to paint a node handle: the two ends of its gradient, its border,
 * and the highlight and shadow dots of the grip. Only the constructor sets them, to fixed
 * defaults, and the class has no setters.
 */
package jp.drarelor.treeeditor.config;

import java.awt.Color;

/**
 * ノードのハンドル(ControlLabel)の配色です。
 */
public class HandleColor {
    /** グラデーション左端 */
    private Color background1;
    /** グラデーション右端 */
    private Color background2;
    /** 枠 */
    private Color border;
    /** つまみの明るい点 */
    private Color faceHighlight;
    /** つまみの影の点 */
    private Color faceShadow;

    /**
     * 標準の配色を作成します。
     */
    public HandleColor() {
        // Color(int) reads the value as 0xRRGGBB and makes the colour fully opaque.
        this.background1 = new Color(0xEEF2FA);
        this.background2 = new Color(0xB8C8E4);
        this.border = new Color(0x7890B8);
        this.faceHighlight = Color.white;
        this.faceShadow = new Color(0x6078A0);
    }

    public Color getBackground1() {
        return background1;
    }

    public Color getBackground2() {
        return background2;
    }

    public Color getBorder() {
        return border;
    }

    public Color getFaceHighlight() {
        return faceHighlight;
    }

    public Color getFaceShadow() {
        return faceShadow;
    }
}
