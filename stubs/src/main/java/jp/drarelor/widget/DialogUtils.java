/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.widget;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * ダイアログ表示のユーティリティです。
 */
public class DialogUtils {

	private DialogUtils() {
	}

	/**
	 * エラーメッセージのダイアログを表示し、閉じられるまで待ちます。
	 * 
	 * @param parent 親コンポーネント({@code null} 可)
	 * @param message メッセージ
	 */
	public static void showErrorMessageDialog(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "エラー", JOptionPane.ERROR_MESSAGE);
	}
}
