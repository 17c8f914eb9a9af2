/*
 * このファイルはメーカーのライブラリの代わりにこのプロジェクトのために書かれた置き換えです。
 * 呼び出し側が使うメンバーだけを持ちます。
 */
package jp.drarelor.common.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * {@link XMLDeserializer} が開いている要素ごとに1つ使うXML解析処理です。
 * 最上位のものは文書を表し、ルート要素はその子として渡されます。
 */
public interface ElementDeserializer {

	/**
	 * この要素の子要素が始まったときに呼ばれ、その子要素を処理するものを返します。
	 * 
	 * @param name 子要素の名前
	 * @param attributes 子要素の属性
	 * @return 子要素の解析処理。{@link #getElementName()} は name と同じでなければなりません
	 * @throws SAXException 子要素を受け付けない場合
	 */
	public ElementDeserializer getChildElementDeserializer(String name, Attributes attributes) throws SAXException;

	/**
	 * 処理する要素の名前を返します。文書を表すものは {@code null} を返します。
	 * 
	 * @return 要素名
	 */
	public String getElementName();

	/**
	 * 要素が閉じたとき、{@link #endElement()} の前に、この要素が直接持つテキストをまとめて1回渡します。
	 * 
	 * @param text テキスト(空のこともあります)
	 * @throws SAXException テキストを受け付けない場合
	 */
	public void readTextNode(String text) throws SAXException;

	/**
	 * 要素が閉じたときに呼ばれます。
	 */
	public void endElement();
}
