/*
 * Root bound to a BrowsePerformanceSeatingResult element that contains a nested element of the
 * same name; getSeats reaches through both levels to reach the Seat list.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="BrowsePerformanceSeatingResult")
public class SkSeatingPlan {

	
	@Element(name = "BrowsePerformanceSeatingResult")
	private BapiBrowsePerformanceSeatingResult seats;

	public List<SkSeat> getSeats() {
		return seats.getSeats();
	}



}
