/*
 * Root of the times feed. Its item elements become SkTime entries, each pairing a date with its
 * encoded movie_ids string, and the root may carry an optional id attribute.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkTimeList {

	@Attribute(required=false)
	private String id;
	
	@ElementList(entry = "item", inline = true)
	private List<SkTime> times;

	public String getId() {
		return id;
	}

	public List<SkTime> getTimes() {
		return times;
	}
	
	
}
