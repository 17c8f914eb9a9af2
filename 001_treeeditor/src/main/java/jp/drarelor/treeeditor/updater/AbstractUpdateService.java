/*
 * Keeps a list of update-service listeners and lets subclasses broadcast update-site and
 * application events to them. Registration rejects null. Each protected notify method rejects a
 * null argument, takes a copied array from getListeners, and calls the matching callback on each
 * listener in registration order, passing this service as the source. Because the loop runs over
 * the copy, a listener that adds or removes listeners during a callback affects later
 * notifications, not the current one.
 */
package jp.drarelor.treeeditor.updater;

import java.net.URL;
import java.util.ArrayList;

/**
 * 更新サービスインターフェースの実装クラスが実装すべき共通項目を定義する抽象クラス。
 *
 */
public abstract class AbstractUpdateService implements UpdateService {

	/** 更新サービスリスナーの保持リスト。 */
	private ArrayList<UpdateServiceListener> listeners;

    /**
     * インスタンスを生成する。
     *
     */
    public AbstractUpdateService() {

    	super();
    	// ArrayList keeps insertion order and allows duplicates, so a listener registered twice
    	// receives every event twice.
    	this.listeners = new ArrayList<UpdateServiceListener>();

    }

    public void addUpdateServiceListener(UpdateServiceListener listener) {

    	if (listener == null) {
    		throw new IllegalArgumentException();
    	}

    	// No duplicate check is made here; see the note on the list above.
    	this.listeners.add(listener);

    }

    public void removeUpdateServiceListener(UpdateServiceListener listener) {

    	if (listener == null) {
    		throw new IllegalArgumentException();
    	}

    	// ArrayList.remove(Object) matches by equals and drops only the first occurrence, so a
    	// listener added twice must be removed twice; removing an unregistered listener does
    	// nothing.
    	this.listeners.remove(listener);

    }

    /**
     * 更新サイトが追加されたことを、リスナーに通知する。
     *
     * @param theSiteURL 追加された更新サイトのＵＲＬ。
     * @exception IllegalArgumentException
     *   パラメータ theSiteURL が null です。
     */
    protected void notifyUpdateSiteAdded(URL theSiteURL) {

    	if (theSiteURL == null) {
    		throw new IllegalArgumentException();
    	}

    	// Iterating a copy means a listener that changes registration from inside its callback
    	// cannot disturb this loop.
    	UpdateServiceListener listeners[] = this.getListeners();
    	for (int i = 0; i < listeners.length; i++) {
    		listeners[i].updateSiteAdded(this, theSiteURL);
    	}

    }

    /**
     * 更新サイトが削除されたことを、リスナーに通知する。
     *
     * @param theSiteURL 削除された更新サイトのＵＲＬ。
     * @exception IllegalArgumentException
     *   パラメータ theSiteURL が null です。
     */
    protected void notifyUpdateSiteRemoved(URL theSiteURL) {

    	if (theSiteURL == null) {
    		throw new IllegalArgumentException();
    	}

    	UpdateServiceListener listeners[] = this.getListeners();
    	for (int i = 0; i < listeners.length; i++) {
    		listeners[i].updateSiteRemoved(this, theSiteURL);
    	}

    }

    /**
     * 更新サイトの ON/OFF 状態が変更されたことを、リスナーに通知する。
     *
     * @param theSiteURL 変更された更新サイトのＵＲＬ。
     * @exception IllegalArgumentException
     *   パラメータ theSiteURL が null です。
     */
    protected void notifyUpdateSiteChanged(URL theSiteURL) {

    	if (theSiteURL == null) {
    		throw new IllegalArgumentException();
    	}

    	UpdateServiceListener listeners[] = this.getListeners();
    	for (int i = 0; i < listeners.length; i++) {
    		listeners[i].updateSiteChanged(this, theSiteURL);
    	}

    }

    /**
     * アプリケーションが削除されたことを、リスナーに通知する。
     *
     * @param theAppId アプリケーションＩＤ。
     * @exception IllegalArgumentException
     *   パラメータ theAppId が null です。
     */
    protected void notifyApplicationRemoved(String theAppId) {

    	if (theAppId == null) {
    		throw new IllegalArgumentException();
    	}

    	UpdateServiceListener listeners[] = this.getListeners();
    	for (int i = 0; i < listeners.length; i++) {
    		listeners[i].applicationRemoved(this, theAppId);
    	}

    }

    /**
     * アプリケーションが ON/OFF 状態変更されたことを、リスナーに通知する。
     *
     * @param theAppId アプリケーションＩＤ。
     * @exception IllegalArgumentException
     *   パラメータ theAppId が null です。
     */
    protected void notifyApplicationChanged(String theAppId) {

    	if (theAppId == null) {
    		throw new IllegalArgumentException();
    	}

    	UpdateServiceListener listeners[] = this.getListeners();
    	for (int i = 0; i < listeners.length; i++) {
    		listeners[i].applicationChanged(this, theAppId);
    	}

    }

    /**
     * 登録されている更新サービスリスナーのリストを返す。
     *
     * @return 更新サービスリスナーのリスト。
     */
    protected UpdateServiceListener[] getListeners() {

    	// toArray allocates a correctly sized new array, so callers get an independent copy; with
    	// no listeners it is empty and the notify loops do nothing.
    	return this.listeners.toArray(new UpdateServiceListener[0]);

    }

}
