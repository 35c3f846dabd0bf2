package com.valsalia.sql;

import com.valsalia.io.Options;

import java.util.Properties;

/**
 * Stand-in for the driver base's URL parser. jdbc:dbf:[//host[:port]/]path[?name=value&...]:
 * the path is a directory or a .dbc container; a host makes a remote URL (urlType 5). The query
 * parameters are added to a copy of the given properties.
 */
public final class UrlParser {

	private UrlParser() {
	}

	public static Options parse(int driverType, String url, Properties info) {
		String rest = url.substring(url.indexOf(':', 5) + 1);
		Properties properties = new Properties();
		if (info != null) {
			properties.putAll(info);
		}
		int q = rest.indexOf('?');
		if (q >= 0) {
			for (String pair : rest.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					properties.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			rest = rest.substring(0, q);
		}
		String host = null;
		String port = null;
		if (rest.startsWith("//")) {
			int slash = rest.indexOf('/', 2);
			String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
			rest = slash < 0 ? "" : rest.substring(slash);
			if (!authority.isEmpty()) {
				int colon = authority.indexOf(':');
				host = colon < 0 ? authority : authority.substring(0, colon);
				port = colon < 0 ? null : authority.substring(colon + 1);
				rest = rest.isEmpty() ? rest : rest.substring(1);
			}
		}
		Options options = new Options(host == null ? 0 : 5, rest, properties, null);
		options.host = host;
		options.port = port;
		return options;
	}
}
