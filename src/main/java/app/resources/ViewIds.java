/*
 * Holds three compile-time int id constants, all in the 0x7f0a range.
 */
package app.resources;

public final class ViewIds {
	public static final int toolbarId = 0x7f0a0002;
	public static final int dialogId = 0x7f0a001c;
	public static final int listId = 0x7f0a0028;
}
