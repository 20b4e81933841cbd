/*
 * One genre item with optional id and name child elements; each getter returns null when its
 * element is absent.
 */
package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkGenre {

	@Element(required=false)
	private String id;
	
	@Element(required=false)
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
}
