/* Stand-in for Bukkit's ChatColor: the colours used here and the '&' code translation. */
package org.bukkit;

public enum ChatColor {
	GRAY('7'), RED('c');

	public static final char COLOR_CHAR = '\u00A7';
	private final char code;

	ChatColor(char code) { this.code = code; }

	@Override
	public String toString() { return "" + COLOR_CHAR + code; }

	/** Turns altColorChar followed by a colour or format code into the section-sign form. */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return textToTranslate.replaceAll(java.util.regex.Pattern.quote("" + altColorChar)
				+ "(?=[0-9A-Fa-fK-Ok-oRr])", "" + COLOR_CHAR);
	}
}
