package jp.drarelor.updater.ui;

import java.util.List;

/**
 * パッケージの情報を、キーごとのラベルと値の表として提供する。
 *
 */
public interface PackageInfoTable
{
    /**
     * 表示するキーの一覧を返す。
     */
    public List<String> getKeys();

    /**
     * キーのラベルを返す。無い場合はnull。
     */
    public String getLabel(String key);

    /**
     * キーの値を返す。無い場合はnull。
     */
    public String getValue(String key);
}
