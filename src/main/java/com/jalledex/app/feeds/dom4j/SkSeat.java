package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Root;

/**
 * One seat of a seating plan. No caller reads its children, so any are accepted.
 */
@Root(strict=false)
public class SkSeat {

}
