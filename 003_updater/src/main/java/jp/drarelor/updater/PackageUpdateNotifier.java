/*
 * Compares the newest versions offered by the fetched update sites with the versions of locally
 * installed packages, and reports each package whose site version is higher. A check can run once
 * on demand, or repeatedly on a daemon Timer thread via startPeriodicCheck. An on-demand check
 * either fires an event (checkUpdatedPackage) or returns the result (findUpdatedPackages).
 * Listeners are snapshotted under a lock and always called on the Swing event dispatch thread, so
 * they may touch UI state directly.
 */
package jp.drarelor.updater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.ParserConfigurationException;

import jp.drarelor.updater.event.UpdateNotifierEvent;
import jp.drarelor.updater.event.UpdateNotifierListener;
import jp.drarelor.updater.site.PackageDefEntry;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.site.UpdateSiteFetcher;
import jp.drarelor.updater.version.Version;
import jp.drarelor.updater.version.VersionFormatException;

import org.xml.sax.SAXException;

/**
 * パッケージ更新を監視するクラスです．
 *
 */
public class PackageUpdateNotifier {
	/**
	 * パッケージの更新を繰り返しチェックするためのタイマ実行処理クラス
	 *
	 */
	private class UpdateTask extends TimerTask {
		/**
		 * Checked exceptions from a single check are discarded, so a failed fetch or parse ends
		 * that run quietly and the timer keeps scheduling later runs.
		 */
		@Override
		public void run() {
			try {
				checkUpdatedPackage();
			} catch (IOException e) {
			} catch (VersionFormatException e) {
			} catch (SAXException e) {
			} catch (ParserConfigurationException e) {
			}
		}
		
	}
	
	/** デフォルトのチェック間隔(1時間) */
	private static final long DEFAULT_CHECK_INTERVAL_MSEC = 1L * 60L * 60L * 1000L;
	
	/** 更新チェック処理 */
	private Timer timer = null;

	/** 更新情報取得クラス */
	private UpdateSiteFetcher updateSiteFetcher;

	/** 更新チェック間隔(msec) */
	private long checkInterval = DEFAULT_CHECK_INTERVAL_MSEC;
	
	/**
	 * Accessed from caller threads and the timer thread, so every read and write synchronizes on
	 * the list itself.
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * {@link UpdateSiteFetcher}を指定して{@code PackageUpdateNotifier}のインスタンスを作成します．
	 * @param updateSiteFetcher 更新情報サイトクローラ
	 */
	public PackageUpdateNotifier(UpdateSiteFetcher updateSiteFetcher) {
		super();
		
		setUpdateSiteFetcher(updateSiteFetcher);
	}
	
	/**
	 * 更新イベントリスナを追加します．
	 * 
	 * @param listener 追加するリスナ
	 */
	public void addUpdateNotifierListener(UpdateNotifierListener listener) {
		synchronized (listenerList) {
			listenerList.add(UpdateNotifierListener.class, listener);
		}
	}
	
	/**
	 * 更新イベントリスナを削除します．
	 * 
	 * @param listener 削除するリスナ
	 */
	public void removeUpdateNotifierListener(UpdateNotifierListener listener) {
		synchronized (listenerList) {
			listenerList.remove(UpdateNotifierListener.class, listener);
		}
	}
	
	/**
	 * パッケージ更新イベントを通知します．
	 * 
	 * @param updateSite 更新サイト情報
	 * @param updatedPackageList 更新が検出されたパッケージリスト
	 */
	protected void fireUpdateNotifierEvent(UpdateSite updateSite, List<PackageEntry> updatedPackageList) {
		final UpdateNotifierEvent event = new UpdateNotifierEvent(this, updateSite, updatedPackageList);
		
		final UpdateNotifierListener[] listeners;
		synchronized (listenerList) {
			// A snapshot copy is taken under the lock, so listeners added or removed during
			// delivery do not affect this round.
			listeners = listenerList.getListeners(UpdateNotifierListener.class);
		}
		
		Runnable notifyTask = new Runnable() {
			@Override
			public void run() {
				for (UpdateNotifierListener l : listeners) {
					l.packageUpdated(event);
				}
			}
		};
		
		// Runs directly when already on the event dispatch thread; from the timer thread the
		// delivery is queued, and this method returns before any listener runs.
		if (SwingUtilities.isEventDispatchThread()) {
			notifyTask.run();
		} else {
			SwingUtilities.invokeLater(notifyTask);
		}
	}

	/**
	 * 更新サイトクローラを返します．
	 * @return 更新サイトクローラ
	 */
	public UpdateSiteFetcher getUpdateSiteFetcher() {
		return updateSiteFetcher;
	}

	/**
	 * 更新サイトクローラを設定します．
	 * @param updateSiteFetcher 更新サイトクローラ
	 */
	public void setUpdateSiteFetcher(UpdateSiteFetcher updateSiteFetcher) {
		this.updateSiteFetcher = updateSiteFetcher;
	}
	
	/**
	 * 定期的な更新チェックを行う時の実行間隔を返します．
	 * @return 更新チェックの実行間隔(msec)
	 */
	public long getCheckInterval() {
		return checkInterval;
	}

	/**
	 * 定期的な更新チェックを行う時の実行間隔を指定します．
	 * @param checkInterval  パッケージ更新チェックの実行間隔(msec)
	 */
	public void setCheckInterval(long checkInterval) {
		// Read only by startPeriodicCheck, so a change affects tasks scheduled after it, not a
		// schedule already running.
		this.checkInterval = checkInterval;
	}

	/**
	 * 更新サイト上のパッケージ情報と現在インストールされているパッケージ情報とを比較し，
	 * 更新されているパッケージがあればイベントを通知します．
	 * @throws IOException 更新サイト情報取得処理でのネットワーク/IO関連のエラー
	 * @throws VersionFormatException バージョン情報が正しくない
	 * @throws SAXException 更新サイト情報の解析時にエラーが発生
	 * @throws ParserConfigurationException  パースエラー
	 */
	public void checkUpdatedPackage() throws IOException, VersionFormatException, SAXException, ParserConfigurationException {
		UpdateSite updateSite = updateSiteFetcher.fetch();
		List<PackageEntry> updatedPackageList = findUpdatePackages(updateSite);
		
		// No event is fired when nothing is newer, so listeners only hear about actual updates.
		if (!updatedPackageList.isEmpty()) {
			fireUpdateNotifierEvent(updateSite, updatedPackageList);
		}
	}

	/**
	 * {@link PackageList パッケージの更新情報}を返します．
	 * @return パッケージの更新情報
	 * @throws IOException 更新サイト情報取得処理でのネットワーク/IO関連のエラー
	 * @throws VersionFormatException バージョン情報が正しくない
	 * @throws SAXException 更新サイト情報の解析時にエラーが発生
	 * @throws ParserConfigurationException  パースエラー
	 */
	public PackageList findUpdatedPackages() throws IOException, VersionFormatException, SAXException, ParserConfigurationException {
		UpdateSite updateSite = updateSiteFetcher.fetch();
		// Unlike checkUpdatedPackage, this fires no event and returns the list even when it is
		// empty.
		return new PackageList(updateSite, findUpdatePackages(updateSite));
	}
	
	/**
	 * 指定された更新サイトから更新されているパッケージのリストを取得します．
	 * 
	 * @param updateSite 更新サイト情報
	 * @return 更新されているパッケージリスト
	 * @throws IOException 更新サイト情報取得処理でのネットワーク/IO関連のエラー
	 * @throws VersionFormatException バージョン情報が正しくない
	 * @throws SAXException 更新サイト情報の解析時にエラーが発生
	 * @throws ParserConfigurationException  パースエラー
	 */
	private List<PackageEntry> findUpdatePackages(UpdateSite updateSite) throws IOException, VersionFormatException, SAXException, ParserConfigurationException {
		// Only packages that are defined on the site, offered there in some version and installed
		// locally are compared.
		PackageConfiguration packageConfiguration = PackageConfiguration.getInstance();
		List<PackageEntry> updatedPackageList = new ArrayList<PackageEntry>();
		for (PackageDefEntry pkgDef : updateSite.getPacakgeDefList()) {
			String id = pkgDef.getId();

			if (packageConfiguration.existsPackage(id) && updateSite.getPackageSet(id) != null) {
				PackageProperties pkgProperties = new PackageProperties(packageConfiguration.getPackageProperties(id));
				Version currentVersion = pkgProperties.getVersion();
				// The set is sorted newest first. Example: installed 1.0 and the site offers 1.2
				// and 1.1, so the set is 1.2, 1.1 and first() is 1.2. compareTo then gives a
				// negative value and 1.2 is added; an equal or older site version adds nothing.
				PackageEntry pkg = updateSite.getPackageSet(id).first();
				if (currentVersion.compareTo(pkg.getVersion()) < 0) {
					updatedPackageList.add(pkg);
				}
			}
		}
		return updatedPackageList;
	}
	
	/**
	 * 定期的にパッケージの更新があるかチェックします．チェックの間隔は{@link #setCheckInterval(long)}で設定します．
	 */
	public void startPeriodicCheck() {
		if (timer == null) {
			// Created lazily and as a daemon, so the check thread does not keep the JVM alive on
			// exit.
			timer = new Timer("Update Check Thread", true);
		}
		// An initial delay of 0 runs the first check at once. Later runs follow with checkInterval
		// ms between them (fixed delay), which is 3,600,000 ms by default.
		timer.schedule(new UpdateTask(), 0, checkInterval);
	}

	/**
	 * 定期的な更新チェック処理を停止します．
	 */
	public void stopPeriodicCheck() {
		if (timer == null) {
			return;
		}
		timer.cancel();
		// A cancelled Timer cannot schedule again, so it is dropped and the next start creates a
		// fresh one.
		timer = null;
	}

	/**
	 * パッケージ更新情報
	 * <ul>
	 * <li>{@link UpdateSite 更新サイト情報}</li>
	 * <li>{@link PackageEntry 更新が検出されたパッケージリスト}</li>
	 * </ul>
	 *
	 */
	public static class PackageList {
		/**
		 * Holds the fetched site together with the entries found newer than installed, so callers
		 * can use the site data without fetching again.
		 */
		private UpdateSite updateSite;
		private List<PackageEntry> packageList;

		public PackageList(UpdateSite updateSite, List<PackageEntry> packageList) {
			super();
			this.updateSite = updateSite;
			this.packageList = packageList;
		}

		/**
		 * 更新サイト情報
		 * 
		 * @return 更新サイト情報
		 */
		public UpdateSite getUpdateSite() {
			return updateSite;
		}

		/**
		 * 更新が検出されたパッケージリスト
		 * 
		 * @return 更新が検出されたパッケージリスト
		 */
		public List<PackageEntry> getPackageList() {
			return packageList;
		}
	}
}
