/*
 * Reads the wrapper element whose Seat child holds the seat list, and hands that list out directly
 * through getSeats.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

public class BapiBrowsePerformanceSeatingResult {

	@Element(name = "Seat")
	private SkSeats seats;

	public List<SkSeat> getSeats() {
		return seats.getSeats();
	}

}
