/*
 * Serializable entry in the recent-files list that holds a path and a registration time. equals
 * and hashCode use only the path, so entries with the same path and different times are equal, and
 * a null path equals only another null path.
 */
package jp.drarelor.treeeditor.config;

import java.io.Serializable;

/**
 * 最近使ったファイル1件です。パスが同じなら等しいとみなします。
 */
public class RecentFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** パス */
    private String path;
    /** 登録日時(エポックミリ秒) */
    private long createTime;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RecentFile)) {
            return false;
        }
        String other = ((RecentFile) obj).path;
        return (path == null) ? (other == null) : path.equals(other);
    }

    public int hashCode() {
        return (path == null) ? 0 : path.hashCode();
    }
}
