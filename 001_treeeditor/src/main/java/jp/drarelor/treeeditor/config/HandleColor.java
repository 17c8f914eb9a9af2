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
        this(new Color(0xEEF2FA), new Color(0xB8C8E4), new Color(0x7890B8),
                Color.white, new Color(0x6078A0));
    }

    /**
     * コンストラクタ
     * @param background1 グラデーション左端
     * @param background2 グラデーション右端
     * @param border 枠
     * @param faceHighlight つまみの明るい点
     * @param faceShadow つまみの影の点
     */
    public HandleColor(Color background1, Color background2, Color border,
            Color faceHighlight, Color faceShadow) {
        if (background1 == null || background2 == null || border == null
                || faceHighlight == null || faceShadow == null) {
            throw new IllegalArgumentException();
        }
        this.background1 = background1;
        this.background2 = background2;
        this.border = border;
        this.faceHighlight = faceHighlight;
        this.faceShadow = faceShadow;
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
