/*
 * Root of the movie feed. Its item elements become SkMovie objects, returned by getSkMovies, and
 * the root may carry an optional id attribute.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkMovieList {

	@Attribute(required=false)
	private String id;
	
	@ElementList(entry = "item", inline = true)
	private List<SkMovie> movies;

	public String getId() {
		return id;
	}

	public List<SkMovie> getSkMovies() {
		return movies;
	}
	
}
