/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * {@link Task} を別スレッドで実行し、その間、進捗をモーダルダイアログで表示します。
 */
public class ProgressDialog {
	private static final int MAXIMUM = 10000;

	private Window owner;

	/**
	 * @param owner 親ダイアログ({@code null} 可)
	 */
	public ProgressDialog(Dialog owner) {
		this.owner = owner;
	}

	/**
	 * @param owner 親フレーム({@code null} 可)
	 */
	public ProgressDialog(Frame owner) {
		this.owner = owner;
	}

	/**
	 * タスクを別スレッドで実行し、終わるまで進捗ダイアログを表示します。
	 * どのスレッドから呼ばれても、タスクが終わってから戻ります。
	 * タスクが例外を投げた場合は {@link ExceptionDialog} で表示します。
	 * 
	 * @param task タスク
	 */
	public void start(final Task task) {
		if (task == null) {
			throw new IllegalArgumentException();
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						start(task);
					}
				});
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			}
			return;
		}

		final JDialog dialog = owner instanceof Frame ? new JDialog((Frame) owner, task.getName(), true)
				: new JDialog((Dialog) owner, task.getName(), true);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		final JLabel label = new JLabel(" ");
		final JProgressBar bar = new JProgressBar(0, MAXIMUM);
		bar.setPreferredSize(new Dimension(360, bar.getPreferredSize().height));
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(label, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		dialog.setContentPane(panel);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);

		final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					task.run(new Status(label, bar, 0, MAXIMUM));
				} catch (Throwable t) {
					error.set(t);
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.dispose();
						}
					});
				}
			}
		}, task.getName());
		worker.start();
		// 閉じる処理はこの後にキューから取り出されるので、タスクが先に終わっても表示の後に閉じます。
		dialog.setVisible(true);
		if (error.get() != null) {
			new ExceptionDialog(error.get()).show();
		}
	}

	/**
	 * 進捗バーのうち start から length の幅を受け持つタスク状態です。
	 */
	private static class Status implements TaskStatus {
		private final JLabel label;
		private final JProgressBar bar;
		private final double start;
		private final double length;
		private int total;
		private int count;
		private boolean indeterminate;

		Status(JLabel label, JProgressBar bar, double start, double length) {
			this.label = label;
			this.bar = bar;
			this.start = start;
			this.length = length;
		}

		@Override
		public void begin(String message, int total, boolean indeterminate) {
			this.total = total;
			this.count = 0;
			this.indeterminate = indeterminate;
			show(message, start);
		}

		@Override
		public void progress() {
			if (count < total) {
				count++;
			}
			show(null, total > 0 ? start + length * count / total : start);
		}

		@Override
		public void end() {
			count = total;
			indeterminate = false;
			show(null, start + length);
		}

		@Override
		public TaskStatus[] beginSubTask(String message, int count) {
			indeterminate = false;
			show(message, start);
			TaskStatus[] subTasks = new TaskStatus[count];
			for (int i = 0; i < subTasks.length; i++) {
				subTasks[i] = new Status(label, bar, start + length * i / count, length / count);
			}
			return subTasks;
		}

		private void show(final String message, final double value) {
			final boolean indeterminate = this.indeterminate;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (message != null) {
						label.setText(message);
					}
					bar.setIndeterminate(indeterminate);
					bar.setValue((int) Math.round(value));
				}
			});
		}
	}
}
