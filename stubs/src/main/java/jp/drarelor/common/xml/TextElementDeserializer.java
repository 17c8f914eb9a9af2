/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.common.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * テキストだけを持つ要素の解析処理です。テキストはサブクラスの {@link #readTextNode(String)} が受け取ります。
 * 子要素があると {@link SAXException} になります。
 */
public abstract class TextElementDeserializer implements ElementDeserializer {
	private String elementName;

	/**
	 * @param elementName 処理する要素の名前
	 */
	public TextElementDeserializer(String elementName) {
		if (elementName == null) {
			throw new IllegalArgumentException();
		}
		this.elementName = elementName;
	}

	@Override
	public ElementDeserializer getChildElementDeserializer(String name, Attributes attributes) throws SAXException {
		throw new SAXException("unknown element: " + name + " in " + elementName);
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public void endElement() {
	}
}
