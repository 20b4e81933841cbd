/*
 * Root of the genre feed, which collects the item elements as genres. Because the root is
 * non-strict, unknown elements are ignored, and the id attribute may be missing.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkGenreList {

	@ElementList(entry = "item", inline = true)
	private List<SkGenre> genres;

	@Attribute(required=false)
	private String id;
	
	public String getId() {
		return id;
	}

	public List<SkGenre> getGenres() {
		return genres;
	}

}
