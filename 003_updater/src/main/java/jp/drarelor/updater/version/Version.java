/*
 * Turns a dot-separated version string into an array of integers and orders versions by comparing
 * those integers part by part, so "1.10" is newer than "1.9". The original text is kept unchanged
 * for display.
 */
package jp.drarelor.updater.version;

/**
 * パッケージのバージョンを表すクラスです．
 * <p>
 * 「1.2.10」のように，ピリオドで区切られた10進数の並びを表します．
 * 比較は先頭から部分ごとに数値として行い，足りない部分は0とみなします（「1.2」と「1.2.0」は等しい）．
 *
 */
public class Version implements Comparable<Version> {
	/** 元のバージョン文字列 */
	private String representation;
	/** 部分ごとの数値 */
	private int[] parts;

	/**
	 * バージョン文字列からインスタンスを作成します．
	 * @param version バージョン文字列
	 * @throws VersionFormatException {@code null}，または数字とピリオド以外を含む・空の部分がある
	 */
	public Version(String version) throws VersionFormatException {
		if (version == null) {
			throw new VersionFormatException("version is null");
		}
		// The limit of -1 keeps trailing empty tokens, so "1.2." splits into "1", "2" and "" and
		// the empty token then fails the pattern instead of being dropped.
		String[] tokens = version.split("\\.", -1);
		parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			// Nine digits at most keep each part below Integer.MAX_VALUE, so parseInt below cannot
			// overflow.
			if (!tokens[i].matches("[0-9]{1,9}")) {
				throw new VersionFormatException("invalid version: " + version);
			}
			parts[i] = Integer.parseInt(tokens[i]);
		}
		representation = version;
	}

	/**
	 * バージョンを部分ごとに数値で比較します．
	 * @param o 比較するバージョン
	 * @return このバージョンが古ければ負，等しければ0，新しければ正
	 */
	@Override
	public int compareTo(Version o) {
		int length = Math.max(parts.length, o.parts.length);
		for (int i = 0; i < length; i++) {
			// A missing part counts as 0. For "1.2" against "1.2.0", the third step compares 0
			// with 0, so the result is 0.
			int a = i < parts.length ? parts[i] : 0;
			int b = i < o.parts.length ? o.parts[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * バージョンの文字列表現を返します．
	 * @return 作成時に指定されたバージョン文字列
	 */
	public String getStringRepresentation() {
		return representation;
	}
}
