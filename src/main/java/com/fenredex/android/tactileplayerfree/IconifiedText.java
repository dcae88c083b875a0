package com.fenredex.android.tactileplayerfree;

import android.graphics.drawable.Drawable;

/**
 * One row of IconifiedTextListAdapter: a text and the icon shown beside it.
 */
public class IconifiedText {
	private CharSequence text;
	private Drawable icon;

	/**
	 * Stores both references as given, without copying; the adapter reads them again on every
	 * getView call.
	 */
	public IconifiedText(CharSequence text, Drawable icon) {
		this.text = text;
		this.icon = icon;
	}

	public CharSequence getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}
}
