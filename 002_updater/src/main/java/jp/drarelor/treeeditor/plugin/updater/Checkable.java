package jp.drarelor.treeeditor.plugin.updater;

import java.io.IOException;

/**
 * チェックボックスを持つノードを作成するためのインターフェース。
 *
 *
 */
public interface Checkable {

	/**
	 * チェック状態を返す。
	 * @return チェック状態の値。
	 */
	public boolean isChecked();


	/**
	 * チェック状態を設定する。
	 * @param checked チェックする場合true。
	 *
	 * @throws IOException 設定失敗。
	 */
	public void setChecked(boolean checked)throws IOException;

	/**
	 * このノードにチェックボックスを表示する場合はtrue。
	 * falseの場合、isChecked()で取得されるチェック状態は無視される。
	 *
	 * @return チェックボックスを表示する場合true。
	 */
	public boolean hasCheck();
}
