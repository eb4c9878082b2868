/* Stand-in for PlaceholderAPI: registered expansions by identifier and placeholder filling. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
	private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
	private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");

	private PlaceholderAPI() {}

	/** Called by the stand-in server when PlaceholderAPI starts. */
	public static void reset() { EXPANSIONS.clear(); }

	/** Keeps the expansion under its identifier; false when the identifier is taken. */
	public static boolean register(PlaceholderExpansion expansion) {
		return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
	}

	/** Replaces each %identifier_params% that a registered expansion answers; others stay. */
	public static String setPlaceholders(OfflinePlayer player, String text) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase());
			String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		return m.appendTail(out).toString();
	}
}
