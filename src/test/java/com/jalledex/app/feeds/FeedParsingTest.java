/*
 * Reads a hand-written cinemas feed with Simple XML's Persister into SkCinemaList. The first test
 * checks the nested cinema fields and the optional nearest_cinemas list. The second checks that
 * dropping one required element rejects the whole feed.
 */
package com.jalledex.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import com.jalledex.app.feeds.dom4j.SkCinema;
import com.jalledex.app.feeds.dom4j.SkCinemaList;

/** The cinemas feed as MovieParser reads it, through its Simple XML classes. */
public class FeedParsingTest {

	private static final String FEED = "<cinemas><item><id>1</id><name>North</name><cinemas>"
			+ "<cine><id>10</id><uid>501</uid><name>Mall</name><type>1</type><super_cool_printer>1</super_cool_printer>"
			+ "<nearest_cinemas><cine><id>11</id><name>Park</name><distance>2.5</distance><type>3</type></cine></nearest_cinemas></cine>"
			+ "<cine><id>11</id><name>Park</name><type>3</type></cine>"
			+ "</cinemas></item></cinemas>";

	@Test
	public void cinemasWithNearestCinemasParse() throws Exception {
		SkCinemaList list = new Persister().read(SkCinemaList.class, FEED);
		SkCinema mall = list.getRegions().get(0).getCinemas().get(0);
		assertEquals("501", mall.getUid());
		assertTrue(mall.hasNearestCinemas());
		assertEquals("2.5", mall.getNearestCinemas().get(0).getDistance());
		assertFalse(list.getRegions().get(0).getCinemas().get(1).hasNearestCinemas());
	}

	@Test
	public void aCinemaWithoutTypeFailsTheFeed() {
		try {
			new Persister().read(SkCinemaList.class, FEED.replace("<type>3</type></cine></cinemas>", "</cine></cinemas>"));
			// fail throws an AssertionError, which is not an Exception, so the empty catch below
			// does not swallow it.
			fail("a cinema without a type was accepted");
		} catch (Exception expected) {
		}
	}
}
