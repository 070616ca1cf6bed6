package com.dalrovex.android;

/**
 * Station genres. The server's genre id is the index + 1, and stations store the name, so the
 * order must not change. Index 0 means no genre.
 */
public class Genres {
	public static final String[] genres = {
			"-",
			"Pop",
			"Rock",
			"Dance",
			"Electronic",
			"House",
			"Trance",
			"Techno",
			"Hip Hop",
			"Rap",
			"R&B",
			"Jazz",
			"Blues",
			"Classical",
			"Country",
			"Folk",
			"Reggae",
			"Latin",
			"Metal",
			"Alternative",
			"Indie",
			"Chillout",
			"Lounge",
			"Ambient",
			"Oldies",
			"Retro",
			"Disco",
			"Soul",
			"Funk",
			"Chanson",
			"Children",
			"Religious",
			"News",
			"Talk",
			"Sport",
	};
}
