package jp.drarelor.updater.version;

/**
 * バージョン文字列の形式が正しくない場合にスローされる例外です．
 *
 */
public class VersionFormatException extends Exception {
	/**
	 * メッセージを指定して例外を作成します．
	 * @param message メッセージ
	 */
	public VersionFormatException(String message) {
		super(message);
	}
}
