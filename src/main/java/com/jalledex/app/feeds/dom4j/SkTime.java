/*
 * One item of the times feed: a date plus an encoded movie_ids string, which getMovieCinemas
 * decodes into a map.
 */
package com.jalledex.app.feeds.dom4j;

import android.text.TextUtils;

import java.util.HashMap;

import org.simpleframework.xml.Element;

public class SkTime {

	@Element(required=false)
	private String date;
	
	@Element(required=false)
	private String movie_ids;

	public String getDate() {
		// Removes every run of non-digits, so ab1-2c3 becomes 123; if the date element was
		// missing, this throws NullPointerException.
		return date.replaceAll("\\D+","");
	}

	public String getMovieIds() {
		return movie_ids;
	}
	
	public HashMap<String, String> getMovieCinemas() {
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		String movieIds = getMovieIds();
		
		// Null input gives a null result rather than an empty map.
		if (movieIds == null) {
			result = null;
		} else {
			// Splits pairs on the | character, then each pair on the : character, so 101:5|102:6
			// yields 101→5 and 102→6. A later duplicate key replaces the earlier one, and a pair
			// with no : throws ArrayIndexOutOfBoundsException.
			String[] moviesArray = TextUtils.split(movieIds, "\\|");
			
			for(String s: moviesArray) {
				String[] movieCinemasArray = TextUtils.split(s, "\\:");
				result.put(movieCinemasArray[0], movieCinemasArray[1]);
			}
		}
		
		return result;
	}

}
