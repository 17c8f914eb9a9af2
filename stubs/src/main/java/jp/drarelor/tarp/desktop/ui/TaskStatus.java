/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop.ui;

/**
 * 処理の進捗を受け取ります。1つの状態は全体のうち自分の受け持ち分を表し、
 * {@link #begin(String, int, boolean)} で段階に分けるか、
 * {@link #beginSubTask(String, int)} で部分ごとの状態に分けます。
 */
public interface TaskStatus {

	/**
	 * 処理を始めます。
	 * 
	 * @param message 表示するメッセージ
	 * @param total 段階の数({@link #progress()} を呼ぶ回数)
	 * @param indeterminate 進み具合が分からない場合は {@code true}
	 */
	public void begin(String message, int total, boolean indeterminate);

	/**
	 * 1段階進めます。
	 */
	public void progress();

	/**
	 * 処理を終えます。受け持ち分はすべて済んだことになります。
	 */
	public void end();

	/**
	 * 受け持ち分を count 個の等しい部分に分けて処理を始めます。
	 * 
	 * @param message 表示するメッセージ
	 * @param count 部分の数
	 * @return 部分ごとの状態(i 番目が i 番目の部分)
	 */
	public TaskStatus[] beginSubTask(String message, int count);
}
