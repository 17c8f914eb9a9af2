/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop.ui;

/**
 * 何もしないタスク状態です。
 */
public class NullTaskStatus implements TaskStatus {

	@Override
	public void begin(String message, int total, boolean indeterminate) {
	}

	@Override
	public void progress() {
	}

	@Override
	public void end() {
	}

	@Override
	public TaskStatus[] beginSubTask(String message, int count) {
		TaskStatus[] subTasks = new TaskStatus[count];
		for (int i = 0; i < subTasks.length; i++) {
			subTasks[i] = new NullTaskStatus();
		}
		return subTasks;
	}
}
