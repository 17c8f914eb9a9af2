/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 例外のメッセージとスタックトレースを表示するモーダルダイアログです。
 */
public class ExceptionDialog {
	private Throwable throwable;

	/**
	 * @param throwable 表示する例外
	 */
	public ExceptionDialog(Throwable throwable) {
		if (throwable == null) {
			throw new IllegalArgumentException();
		}
		this.throwable = throwable;
	}

	/**
	 * ダイアログを表示し、OKボタンで閉じられるまで待ちます。
	 */
	public void show() {
		String message = throwable.getLocalizedMessage();
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace, true));

		final JDialog dialog = new JDialog((Frame) null, "エラー", true);
		JTextArea traceArea = new JTextArea(trace.toString(), 15, 60);
		traceArea.setEditable(false);
		traceArea.setCaretPosition(0);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(new JLabel(message != null ? message : throwable.toString()), BorderLayout.NORTH);
		panel.add(new JScrollPane(traceArea), BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * イベントディスパッチスレッドで例外のダイアログを表示します。
	 * イベントディスパッチスレッドから呼ばれた場合は閉じられるまで待ち、
	 * ほかのスレッドからの場合は表示を依頼してすぐに戻ります。
	 * 
	 * @param throwable 表示する例外
	 */
	public static void showDialogOnEventDispatchThread(Throwable throwable) {
		final ExceptionDialog dialog = new ExceptionDialog(throwable);
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.show();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		}
	}
}
