/*
 * Each URL appends to server(). The id goes in unencoded, the search query URI-encoded, and an
 * episode as the path app/c/episode.mp4.
 */
package com.lcf.android.engine;

import android.net.Uri;

// The catalog server's URLs, built on the address that the native library
// engine holds (MainActivity loads it)
public class Engine {

	private static native String server();

	public static String UrlGetMobId(String id) {
		return server() + "?id=" + id;
	}

	public static String UrlSearch(String query) {
		return server() + "?q=" + Uri.encode(query);
	}

	public static String UrlVideo(String app, String c, String episode) {
		return server() + app + "/" + c + "/" + episode + ".mp4";
	}
}
