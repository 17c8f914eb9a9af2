/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.tarp.desktop;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.google.inject.Injector;

/**
 * ルック・アンド・フィールを適用し、XMLファイルからメニューバーを作ります。
 * 
 * <p>XMLの形式:
 * <pre>
 * &lt;menubar&gt;
 *   &lt;menu text="ファイル"&gt;
 *     &lt;item text="開く" accelerator="ctrl O" listener="ActionListenerのクラス名"/&gt;
 *     &lt;separator/&gt;
 *   &lt;/menu&gt;
 * &lt;/menubar&gt;
 * </pre>
 * accelerator は省略でき、{@link KeyStroke#getKeyStroke(String)} の形式で書きます。
 * listener のクラスはインジェクターで作られます。
 */
public class ComponentMaker {
	private String resourcePath;
	private String encoding;
	private Injector injector;

	/**
	 * ルック・アンド・フィールを適用します。
	 * 
	 * @param resourcePath メニュー定義XMLのクラスパス上のパス
	 * @param encoding メニュー定義XMLの文字コード
	 * @param lookAndFeel ルック・アンド・フィール({@link WidgetMaker#PLASTICXP} など)
	 */
	public ComponentMaker(String resourcePath, String encoding, String lookAndFeel) {
		if (resourcePath == null || encoding == null || lookAndFeel == null) {
			throw new IllegalArgumentException();
		}
		this.resourcePath = resourcePath;
		this.encoding = encoding;
		try {
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (Exception e) {
			throw new IllegalArgumentException(lookAndFeel, e);
		}
	}

	/**
	 * メニュー項目のリスナーを作るインジェクターを設定します。
	 * 
	 * @param injector インジェクター
	 */
	public void setInjector(Injector injector) {
		this.injector = injector;
	}

	/**
	 * メニュー定義XMLからメニューバーを作ります。
	 * 
	 * @return メニューバー
	 * @throws IllegalStateException XMLやリスナーのクラスを読めない
	 */
	public JMenuBar createMenuBar() {
		try {
			InputStream in = ComponentMaker.class.getClassLoader().getResourceAsStream(resourcePath);
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new InputStreamReader(in, encoding))).getDocumentElement();
				JMenuBar menuBar = new JMenuBar();
				for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
					if ("menu".equals(node.getNodeName())) {
						menuBar.add(createMenu((Element) node));
					}
				}
				return menuBar;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(resourcePath, e);
		} catch (SAXException e) {
			throw new IllegalStateException(resourcePath, e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(resourcePath, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(resourcePath, e);
		}
	}

	private JMenu createMenu(Element element) throws ClassNotFoundException {
		JMenu menu = new JMenu(element.getAttribute("text"));
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			String name = node.getNodeName();
			if ("separator".equals(name)) {
				menu.addSeparator();
			} else if ("item".equals(name)) {
				Element itemElement = (Element) node;
				JMenuItem item = new JMenuItem(itemElement.getAttribute("text"));
				if (itemElement.hasAttribute("accelerator")) {
					item.setAccelerator(KeyStroke.getKeyStroke(itemElement.getAttribute("accelerator")));
				}
				Class<?> listenerClass = Class.forName(itemElement.getAttribute("listener"));
				item.addActionListener((ActionListener) injector.getInstance(listenerClass));
				menu.add(item);
			}
		}
		return menu;
	}
}
