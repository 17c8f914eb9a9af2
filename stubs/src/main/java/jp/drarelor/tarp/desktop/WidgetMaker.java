/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

/**
 * {@link ComponentMaker} に渡すルック・アンド・フィールの名前です。
 */
public class WidgetMaker {

	/** Plastic XP のルック・アンド・フィール(クラス名) */
	public static final String PLASTICXP = PlasticXPLookAndFeel.class.getName();

	private WidgetMaker() {
	}
}
