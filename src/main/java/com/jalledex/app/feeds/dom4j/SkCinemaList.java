/*
 * Root of the cinema feed. It reads an optional id attribute and a list of item elements that sit
 * directly under the root, and turns each item into a region that holds its own cinemas.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkCinemaList {

	@Attribute(required=false)
	private String id;
	
	@ElementList(entry = "item", inline = true)
	private List<SkRegion> regions;

	public List<SkRegion> getRegions() {
		return regions;
	}
	
	public String getId() {
		return id;
	}
	
}
