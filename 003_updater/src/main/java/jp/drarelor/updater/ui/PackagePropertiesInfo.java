/*
 * Presents a package's properties as an ordered table of keys, display labels and values. Keys and
 * labels are registered through add into a list, which keeps their order, and a map, which serves
 * lookups, while each value is read from the wrapped properties only when it is asked for.
 */
package jp.drarelor.updater.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.drarelor.updater.PackageProperties;

public class PackagePropertiesInfo
implements PackageInfoTable
{
	private static class KeyLabelPair
	{
		public String key;
		public String label;
	}

    private PackageProperties properties;

    private List<String> keyList;
    private Map<String, KeyLabelPair> keyMap;

    public PackagePropertiesInfo(PackageProperties properties)
    {
        keyList = new ArrayList<String>();
        keyMap = new HashMap<String, KeyLabelPair>();

		this.properties = properties;
    }

	/**
	 * Adding the same key twice lists it twice in getKeys, while getLabel returns the label of the
	 * later pair.
	 */
	protected void add(KeyLabelPair pair)
	{
		keyList.add(pair.key);
		keyMap.put(pair.key, pair);
	}

    @Override
    public List<String> getKeys()
    {
        return Collections.unmodifiableList(keyList);
    }

    @Override
    public String getLabel(String key)
    {
        KeyLabelPair pair = keyMap.get(key);
        if (pair == null) {
            return null;
        }
        return pair.label;
    }

    @Override
    public String getValue(String key)
    {
        return properties.getProperties().getProperty(key);
    }
}
