package jp.drarelor.treeeditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JTextArea;

/**
 * 貼りつけるデータの形式を選択する。
 */
public interface TransferableTypeSelector {

    /**
     * 取り出すフレーバーを優先順に選択する。
     * @param trans 貼りつけ元。
     * @return フレーバー(キャンセルならnull)。
     */
    DataFlavor[] selectType(Transferable trans);

    /**
     * テキストとして貼りつける先のテキストエリアを取得する。
     * @return テキストエリア(ノードとして貼りつける場合はnull)。
     */
    JTextArea getPasteTextArea();
}
