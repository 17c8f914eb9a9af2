/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.common.xml;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAXでXMLを読み、開いている要素ごとに1つの {@link ElementDeserializer} へ処理を渡します。
 */
public class XMLDeserializer {

	/**
	 * XMLを解析します。ルート要素の解析処理は deserializer の
	 * {@link ElementDeserializer#getChildElementDeserializer(String, Attributes)} から得ます。
	 * 
	 * @param source 入力
	 * @param deserializer 文書を表す解析処理
	 * @throws SAXException XMLが不正、または解析処理が受け付けない
	 * @throws IOException 読み込みに失敗
	 * @throws ParserConfigurationException パーサーを作成できない
	 */
	public void deserialize(InputSource source, final ElementDeserializer deserializer)
			throws SAXException, IOException, ParserConfigurationException {
		if (source == null || deserializer == null) {
			throw new IllegalArgumentException();
		}
		final ArrayList<ElementDeserializer> deserializers = new ArrayList<ElementDeserializer>();
		final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
		deserializers.add(deserializer);
		texts.add(new StringBuilder());

		SAXParserFactory.newInstance().newSAXParser().parse(source, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				ElementDeserializer parent = deserializers.get(deserializers.size() - 1);
				deserializers.add(parent.getChildElementDeserializer(qName, attributes));
				texts.add(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				texts.get(texts.size() - 1).append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				ElementDeserializer current = deserializers.remove(deserializers.size() - 1);
				current.readTextNode(texts.remove(texts.size() - 1).toString());
				current.endElement();
			}
		});
	}
}
