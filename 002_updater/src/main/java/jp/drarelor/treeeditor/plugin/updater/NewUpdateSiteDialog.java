/*
 * Shows a modal dialog that asks for an update-site URL and returns the text that was entered. The
 * constructor calls init, which lays out the components and registers the dialog as the text
 * field's document listener, so every edit runs refresh. refresh trims the text and checks it with
 * the URL constructor, then enables OK only when the check passes, and sets the red error label to
 * match. showDialog blocks inside setVisible(true) until one of the actions hides the dialog, then
 * returns result. Only OKAction sets result, so Cancel, Escape or closing the window return null.
 */
package jp.drarelor.treeeditor.plugin.updater;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 新規アップデートサイト追加のダイアログ。
 *
 *
 */
public class NewUpdateSiteDialog
	extends JDialog
	implements DocumentListener {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 空のメッセージ。
	 */
	private static final String MESSAGE_EMPTY = "URLが入力されていません。";

	/**
	 * 形式が不正なメッセージ。
	 */
	private static final String MESSAGE_INVALID_FORMAT = "URL形式が不正です。";

	/**
	 * オーナー。
	 */
	private JDialog owner;

	/**
	 * テキストフィールド。
	 */
	private JTextField textField;

	/**
	 * ok button.
	 */
	private JButton okButton;

	/**
	 * エラーメッセージ。
	 */
	private JLabel errorMessage;

	/**
	 * 結果文字列。
	 */
	private String result;

	/**
	 * コンストラクタ。
	 *
	 */
	public NewUpdateSiteDialog(final JDialog owner) {
		// Passing true makes the dialog modal, which is why setVisible(true) in showDialog does
		// not return until an action hides the dialog.
		super(owner, true);

		// A null owner is rejected because showDialog centres the dialog relative to it.
		if (owner == null) {
			throw new IllegalArgumentException();
		}

		this.owner = owner;
		// refresh returns early while any of these three components is still null, so edits made
		// during init do nothing until createButtonPanel has set okButton.
		this.textField = null;
		this.okButton = null;
		this.errorMessage = null;
		this.result = null;

		setTitle("新規Update Siteの追加");

		// init ends with its own refresh, so the dialog opens with OK disabled and the empty-input
		// message showing.
		init();
	}

	/**
	 * ダイアログを表示し、入力されたURLを返す。
	 * 入力が行われなかった場合(キャンセルを含む)はnullを返す。
	 *
	 * @return 入力されたURL。
	 */
	public String showDialog() {
		pack();

		// This fixed 400x180 size replaces whatever size pack just computed.
		setSize(400, 180);
		setLocationRelativeTo(owner);
		// Blocks here because the dialog is modal, and returns once OKAction or CancelAction calls
		// setVisible(false).
		setVisible(true);

		// Still null unless OKAction ran while the dialog was showing.
		return this.result;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent e) {
		// Every kind of document change runs the same validation, so the OK button and the error
		// label always match the current text.
		refresh();
	}


	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent e) {
		refresh();
	}


	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent e) {
		refresh();
	}


	/**
	 * UIを初期化する。
	 *
	 */
	private void init(){

		Container c = getContentPane();
		GridBagLayout layout = new GridBagLayout();
		c.setLayout(layout);

		GridBagConstraints gc = new GridBagConstraints();

		// Row 0 holds the prompt, spanning both columns.
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.weighty = 0.0;

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(8, 8, 2, 8);

		gc.gridx = 0;
		gc.gridy = 0;

		JLabel message = new JLabel("Update SiteのURLを入力してください。");

		c.add(message, gc);
		layout.setConstraints(message, gc);

		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.weighty = 0.0;

		gc.fill = GridBagConstraints.HORIZONTAL;

		gc.gridx = 0;
		gc.gridy = 1;

		// Row 1 starts with an empty label, which refresh fills with MESSAGE_EMPTY or
		// MESSAGE_INVALID_FORMAT.
		errorMessage = new JLabel("");
		errorMessage.setForeground(Color.red);

		c.add(errorMessage, gc);
		layout.setConstraints(errorMessage, gc);

		gc.gridheight = 1;
		// Row 2 splits into the "URL:" label in column 0 with weight 0 and the text field in
		// column 1 with weight 1, so the field takes all the extra width.
		gc.gridwidth = 1;
		gc.weightx = 0.0;
		gc.weighty = 0.0;

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(8, 8, 8, 8);

		gc.gridx = 0;
		gc.gridy = 2;

		message = new JLabel("URL:");

		c.add(message, gc);
		layout.setConstraints(message, gc);


		gc.weightx = 1.0;
		gc.gridx = 1;

		textField = new JTextField();
		// The listener is registered before okButton exists, and the null guard in refresh is what
		// keeps these early events harmless.
		textField.getDocument().addDocumentListener(this);

		c.add(textField, gc);
		layout.setConstraints(textField, gc);


		gc.weightx = 1.0;
		gc.weighty = 0.0;
		// Row 3 holds the button panel across both columns, and FlowLayout.RIGHT keeps the buttons
		// at the right edge.
		gc.fill = GridBagConstraints.BOTH;
		gc.gridy = 3;
		gc.gridx = 0;
		gc.gridwidth = 2;

		JComponent buttonPanel = createButtonPanel();

		c.add(buttonPanel, gc);
		layout.setConstraints(buttonPanel, gc);

		// okButton now exists, so this call really validates the empty field: the length is 0, OK
		// is disabled and MESSAGE_EMPTY is shown.
		refresh();

	}


	/**
	 * UIの表示を更新する。
	 *
	 */
	private void refresh(){

		if ((okButton == null) || (textField == null) || (errorMessage == null)) {
			// UIの初期化がまだ。
			return;
		}

		// 入力値のチェック。
		String text = textField.getText();
		// Trimming makes whitespace-only input count as empty; for example "   " has length 0
		// after the trim.
		text = text.trim();

		boolean enabled = true;

		if (text.length() == 0) {
			enabled = false;
			errorMessage.setText(MESSAGE_EMPTY);
		} 
		else {
			try {
				// The URL object is built only to validate the text and is then thrown away; text
				// with no protocol, such as "abc", throws MalformedURLException.
				new URL(text);

				errorMessage.setText("");
			} 
			catch (MalformedURLException ex) {
				enabled = false;

				errorMessage.setText(MESSAGE_INVALID_FORMAT);
			}
		}

		okButton.setEnabled(enabled);
	}

	/**
	 * ボタンパネルを作成して戻す。
	 *
	 * @return ボタンパネル。
	 */
	private JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton button = new JButton(new OKAction());
		// As the default button, OK is fired by Enter, but only while refresh has left it enabled.
		getRootPane().setDefaultButton(button);

		panel.add(button);
		okButton = button;


		button = new JButton(new CancelAction());
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits in the dialog; it fires a
		// second CancelAction instance through the action map.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-it");

		getRootPane().getActionMap().put("close-it", new CancelAction());
		panel.add(button);

		return panel;
	}


	/**
	 * OK(入力完了)アクション。
	 *
	 *
	 */
	private class OKAction extends AbstractAction {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ。
		 *
		 */
		public OKAction() {
			super("OK");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// This stores the raw field text, so the caller gets any surrounding spaces that
			// refresh trimmed away before validating.
			result = textField.getText();
			setVisible(false);
		}
	}


	/**
	 * キャンセル入力アクション。
	 *
	 *
	 */
	private class CancelAction extends AbstractAction {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ。
		 *
		 */
		public CancelAction() {
			super("キャンセル");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Hiding the dialog lets showDialog return, leaving result as it was.
			setVisible(false);
		}
	}
}
