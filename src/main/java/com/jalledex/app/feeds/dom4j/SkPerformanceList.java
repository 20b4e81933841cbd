/*
 * Root of the performance feed. A single item element holds the performances wrapper, and
 * getPerformances returns that wrapper's list.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkPerformanceList {

	@Attribute(required=false)
	private String id;
	
	/**
	 * Required, so a feed with no item element fails to parse.
	 */
	@Element(name = "item")
	private SkPerformances performances;

	public String getId() {
		return id;
	}

	public List<SkPerformance> getPerformances() {
		return performances.getPerformances();
	}
	
}
