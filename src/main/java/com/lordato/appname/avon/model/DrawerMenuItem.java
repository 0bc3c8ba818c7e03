package com.lordato.appname.avon.model;

/**
 * One row of the navigation drawer: its title and icon.
 */
public class DrawerMenuItem {

	private String title;
	/**
	 * A drawable resource id.
	 */
	private int icon;

	public DrawerMenuItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
