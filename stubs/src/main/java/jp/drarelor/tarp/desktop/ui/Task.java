/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop.ui;

/**
 * {@link ProgressDialog} で進捗を表示しながら実行する処理です。
 */
public interface Task {

	/**
	 * 処理の名前を返します。進捗ダイアログのタイトルになります。
	 * 
	 * @return 名前
	 */
	public String getName();

	/**
	 * 処理を実行し、進捗を status に知らせます。
	 * 
	 * @param status タスク状態
	 */
	public void run(TaskStatus status);
}
