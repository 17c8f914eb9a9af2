/*
 * Orders AppJSStartup listeners by the plain name of their directory, and rejects a null argument
 * with IllegalArgumentException.
 */
package jp.drarelor.treeeditor.js;

import java.util.Comparator;

/**
 * アプリケーションの起動順を決めるコンパレーター。
 * <p>アプリケーションのディレクトリ名（パッケージID）の順に並べる。</p>
 */
public class AppComparator implements Comparator<AppJSStartup> {

    /*
     * (非 Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(AppJSStartup o1, AppJSStartup o2) {
        if(o1 == null || o2 == null) {
            throw new IllegalArgumentException();
        }
        // String.compareTo is case-sensitive, so a directory named "Zeta" sorts before one named
        // "alpha".
        return o1.getDirectory().getName().compareTo(o2.getDirectory().getName());
    }
}
