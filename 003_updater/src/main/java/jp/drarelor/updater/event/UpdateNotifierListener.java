package jp.drarelor.updater.event;

import java.util.EventListener;

/**
 * パッケージの更新を受け取るリスナです．
 *
 */
public interface UpdateNotifierListener extends EventListener {
	/**
	 * 更新されたパッケージが見つかった時にイベントディスパッチスレッドで呼ばれます．
	 * @param event 更新イベント
	 */
	public void packageUpdated(UpdateNotifierEvent event);
}
