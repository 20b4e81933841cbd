package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Element;

/**
 * Image paths relative to the image host; each is optional and null when missing.
 */
public class SkMovieImage {

	/**
	 * An absent element leaves its field null instead of failing the parse of the whole movie.
	 */
	@Element(required=false)
	private String small;

	@Element(required=false)
	private String medium;

	@Element(required=false)
	private String large;

	public String getSmall() {
		return small;
	}

	public String getMedium() {
		return medium;
	}

	public String getLarge() {
		return large;
	}

}
