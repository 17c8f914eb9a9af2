/*
 * Collects the entries parsed from one or more update-site files. Package entries are kept both in
 * arrival order and grouped per id in sets sorted newest version first. Package definitions are
 * kept both in arrival order and by id.
 */
package jp.drarelor.updater.site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 更新サイト
 *
 */
public class UpdateSite {
	/**
	 * Compares e2 to e1, reversing version order, so first() of each set is the highest version.
	 */
	private static final Comparator<PackageEntry> packageComparator = new Comparator<PackageEntry>() {
		@Override
		public int compare(PackageEntry e1, PackageEntry e2) {
			return e2.getVersion().compareTo(e1.getVersion());
		}
	};
	
	private List<PackageEntry> packageList;
	private Map<String, SortedSet<PackageEntry>> packageTable;
	
	private List<PackageDefEntry> packageDefList;
	private Map<String, PackageDefEntry> packageDefTable;
	
	/**
	 * アップデートサイトのインスタンスを作成します．
	 */
	public UpdateSite() {
		packageList = new ArrayList<PackageEntry>();
		packageTable = new HashMap<String, SortedSet<PackageEntry>>();

		packageDefList = new ArrayList<PackageDefEntry>();
		packageDefTable = new HashMap<String, PackageDefEntry>();
	}
	
	/**
	 * パッケージのエントリを追加します．
	 * @param entry パッケージのエントリ 
	 */
	public void addPackage(PackageEntry entry) {
		packageList.add(entry);
		SortedSet<PackageEntry> entrySet;
		if (packageTable.containsKey(entry.getId())) {
			entrySet = packageTable.get(entry.getId());
		} else {
			// The TreeSet treats entries whose versions compare equal as duplicates: a second
			// entry with the same id and version stays in packageList but is not added to the set.
			entrySet = new TreeSet<PackageEntry>(packageComparator);
			packageTable.put(entry.getId(), entrySet);
		}
		entrySet.add(entry);
	}
	
	/**
	 * パッケージリストを追加された順に返します．
	 * @return パッケージリスト
	 */
	public List<PackageEntry> getPackageList() {
		return Collections.unmodifiableList(packageList);
	}
	
	/**
	 * 指定したパッケージIDに該当するパッケージセットを返します．パッケージはセット内でバージョンの新しい順番でソートされます．
	 * @return パッケージセット
	 */
	public SortedSet<PackageEntry> getPackageSet(String id) {
		// Null when no entry with this id was added.
		return packageTable.get(id);
	}
	
	/**
	 * パッケージ定義のエントリを追加します．
	 * @param entry パッケージ定義のエントリ 
	 */
	public void addPackageDef(PackageDefEntry entry) {
		packageDefList.add(entry);
		// A later definition with the same id replaces the earlier one in the table, while the
		// list keeps both.
		packageDefTable.put(entry.getId(), entry);
	}
	
	/**
	 * パッケージ定義リストを返します．
	 * @return パッケージ定義リスト
	 */
	public List<PackageDefEntry> getPacakgeDefList() {
		return Collections.unmodifiableList(packageDefList);
	}
	
	/**
	 * 指定したパッケージIDに該当するパッケージ定義を返します．
	 * @return パッケージ定義
	 */
	public PackageDefEntry getPackageDef(String id) {
		return packageDefTable.get(id);
	}
}
