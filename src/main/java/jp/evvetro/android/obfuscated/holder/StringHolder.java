/*
 * Holds a string array with a label; the array reference is stored and returned as given, without
 * copying.
 */
package jp.evvetro.android.obfuscated.holder;

/**
 * 文字列一覧とラベルの保持
 */
public final class StringHolder {
	private String[] items;
	private String label;

	public final String[] getItems() {
		return items;
	}

	public final void setItems(String[] items) {
		this.items = items;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}
}
