package jp.drarelor.treeeditor.updater;

/**
 * TreeEditorのインストール機構に限った更新サイトの状態を保持するクラス。
 *
 */
public class UpdateSiteDesc {

	/** ＵＲＬ。 */
	private String url;
	/** 無効化の有無。 */
	private boolean disabled;

	/**
	 * インスタンスを生成する。
	 *
	 * @param theURL ＵＲＬ。
	 * @param theDisabled 無効化の有無。
	 * @exception IllegalArgumentException
	 *   パラメータ theURL が null です。
	 */
	public UpdateSiteDesc(String theURL, boolean theDisabled) {

		super();

		if (theURL == null) {
			throw new IllegalArgumentException();
		}

		// Instances are immutable. To change the flag, the entry is replaced with a new instance,
		// as UpdaterProperties.setDisabled does. The URL stays a string and is matched as exact
		// text.
		this.url = theURL;
		this.disabled = theDisabled;

	}

	/**
     * 更新サイトに接続するための URL を返す。
     *
     * @return 更新サイトの URL 。
     */
	public String getURL() {

		return this.url;

	}

	/**
	 * 無効化の有無を返す。
	 *
	 * @return 無効な場合 true、有効な場合 false 。
	 */
	public boolean isDisabled() {

		return this.disabled;

	}

}
