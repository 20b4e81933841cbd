/*
 * Wraps a remote booking service reached over HTTP: each operation builds name-value parameters,
 * sends them through callBapi (a GET with error checks) or callBapiSecure (a POST for payments),
 * and reads the XML reply with dom4j XPath queries. The booking session id, its expiry time and
 * the booking-confirmed flag live in static fields of SkApplication, so they are shared with the
 * rest of the app. getId and checkSession create or renew the session on demand, so most
 * operations need no prior setup call. Failures are mostly reported by returning false, null or a
 * default, together with a user-facing message in the public errors field. A typical flow reserves
 * seats, reads the basket, adds discounts, then pays and confirms.
 */
package com.jalledex.app.feeds;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jalledex.app.SkApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Bapi {
	private static final boolean DEBUG = false;
	static final String TAG = Bapi.class.getSimpleName();

	/**
	 * Result codes of checkSession; FAILED means no usable session existed and creating a new one
	 * also failed.
	 */
	public static final int CHECK_SESSION_FAILED = -1;
	public static final int CHECK_SESSION_EXPIRED_THEN_CREATED_NEW = 0;
	public static final int CHECK_SESSION_OK = 1;
	public static final int CHECK_SESSION_NEW = 2;

	/**
	 * Codes returned by getSessionState, mapped from the text of the GetSessionState reply.
	 */
	public static final int SESSION_STATE_INACTIVE = 0;
	public static final int SESSION_STATE_ACTIVE = 1;
	public static final int SESSION_STATE_CONFIRMED_BOOKING = 2;
	public static final int SESSION_STATE_COMPLETE_BOOKING = 3;
	public static final int SESSION_STATE_REFUNDED_CANCELLED = 4;
	public static final int SESSION_STATE_BROKEN_BOOKING = 5;
	public static final int SESSION_STATE_PAID_BOOKING = 6;
	public static final int SESSION_STATE_TIMED_OUT = -1;

	/**
	 * Holds the user-facing message of the last failure; reserveNumberOfSeats, addDiscount and
	 * submitMiMoneyPayment clear it on entry, while the other methods only assign it when
	 * something fails.
	 */
	public String errors = "";
	/**
	 * Digit-only card numbers that addDiscount has had accepted in the current booking; a new list
	 * replaces it whenever a session is created, a booking is cancelled or a payment is submitted.
	 */
	public List<String> discountedCards = new ArrayList<String>();

	private Context context;
	/**
	 * For making HTTP requests.
	 */
	MyHttpGet mHttpGet;
	/**
	 * Raw XML of the last parsed reply, stored by isValidDocument even when the reply is rejected,
	 * so addDiscount can pull a server message out of it.
	 */
	protected String strLastXML;

	/**
	 * Class constructor
	 * 
	 * @param applicationContext
	 */
	public Bapi(Context applicationContext) {
		context = applicationContext;
		mHttpGet = new MyHttpGet();
	}

	/**
	 * Calls NewBooking and stores the returned id with an expiry 15 minutes from now. Any failure,
	 * including a missing result node (getText on null throws), clears both static session fields
	 * and returns false. Discount cards and the confirmed flag are reset first, so each new
	 * session starts a clean booking.
	 */
	public boolean newSession() {
		boolean success = false;
		discountedCards = new ArrayList<String>();
		SkApplication.isBookingConfirmed = false;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			Integer.toString(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("vendor", "AppVendor"));
		params.add(new BasicNameValuePair("channel", "Mobile"));
		// The branch parameter comes from the app-wide cinema name, which must already be set.
		params.add(new BasicNameValuePair("branch", SkApplication.cinemaName));
		params.add(new BasicNameValuePair("agent", "agent"));
		params.add(new BasicNameValuePair("ipAddress", "203.0.113.20"));
		

		try {
			Document oDOC = callBapi("NewBooking", params);
			Node node = oDOC.selectSingleNode("//NewBookingResult");
			SkApplication.bapiSessionId = node.getText();
			// sessionID Expires after 15 minutes
			SkApplication.bapiSessionExpires = Calendar.getInstance();
			// The expiry is only tracked locally; checkSession compares the clock against it
			// before reusing the id.
			SkApplication.bapiSessionExpires.add(Calendar.MINUTE, 15);
			success = true;
		} catch (Exception e) {			
			SkApplication.bapiSessionId = "";
			SkApplication.bapiSessionExpires = null;
			
		}

		return success;
	}

	/**
	 * Creates a session lazily when none is stored; returns "" if that fails, which callers such
	 * as reserveSeats test for.
	 */
	public String getId() {
		//attempt to create a Session
		if (SkApplication.bapiSessionId.equals(""))
			checkSession();

		return SkApplication.bapiSessionId;
	}

	/**
	 * Example: with a stored id expiring at 10:15, a call at 10:20 clears it and returns 0 if a
	 * new session is made, else -1; a call at 10:10 returns 1 with no network request; with no
	 * stored id it returns 2 or -1.
	 */
	public int checkSession() {
		int intResult = Bapi.CHECK_SESSION_FAILED;
		//If Session exists
		if (SkApplication.bapiSessionExpires != null
				&& !SkApplication.bapiSessionId.equalsIgnoreCase("")) {						
			Calendar now = Calendar.getInstance();
			//compare dates
			if (now.after(SkApplication.bapiSessionExpires)) {
				// Clearing before renewal means getId never hands out the expired id, even when
				// newSession fails.
				SkApplication.bapiSessionExpires = null;
				SkApplication.bapiSessionId = "";
				if (newSession())
					intResult = Bapi.CHECK_SESSION_EXPIRED_THEN_CREATED_NEW;
			} else {
				intResult = Bapi.CHECK_SESSION_OK;
			}
		// Let's create a new Session
		} else {
			if (newSession())
				intResult = Bapi.CHECK_SESSION_NEW;
		}
		return intResult;
	}

	/**
	 * Counts seat elements of the listed types for the total and seats whose status is booked,
	 * selected or locked for the taken count; e.g. 120 typed seats with 30 booked and 5 locked
	 * gives seatsTotal "120" and seatsBooked "35". Needs no session and returns null if the
	 * request fails.
	 */
	public HashMap<String, String> getUnreservedSeatingValues(
			String performanceId) {
		HashMap<String, String> hm = new HashMap<String, String>();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("performanceID", performanceId));

		Document oDOC;
		try {
			oDOC = callBapi("BrowsePerformanceSeating", params);
		} catch (Exception e) {
			return null;
		}

		Number numTotal = oDOC
				.numberValueOf("count(//*/type[.='SEAT_TYPE_SEAT']|//*/type[.='SEAT_TYPE_WHEELCHAIR']|//*/type[.='SEAT_TYPE_LOVEBIRD']|//*/type[.='SEAT_TYPE_PREMIERLOVEBIRD']|//*/type[.='SEAT_TYPE_BEANBAG']|//*/type[.='SEAT_TYPE_PREMIER']|//*/type[.='SEAT_TYPE_BEANBAGLOVEBIRD'])");

		if (numTotal != null) {
			int seatsTotal = numTotal.intValue();

			// Get number booked seats = (seats booked + locked seats)
			Number numBooked = oDOC
					.numberValueOf("count(//*/status[.='SEAT_STATUS_BOOKED']|//*/status[.='SELECTED_SEAT']|//*/status[.='SEAT_STATUS_LOCKED'])");

			int seatsBooked = 0;

			if (numBooked != null) {
				seatsBooked = numBooked.intValue();
			}

			hm.put("seatsTotal", Integer.toString(seatsTotal));
			hm.put("seatsBooked", Integer.toString(seatsBooked));

		} else {
			hm = null;
		}
		return hm;
	}

	/**
	 * Returns true only when the trimmed reply text is exactly "true"; any error or missing node
	 * gives false.
	 */
	public boolean isComplexOnline(int cinema_id) {
		boolean isOnline = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("complexID", Integer
				.toString(cinema_id)));

		try {
			Document doc = callBapi("IsComplexOnline", params);
			Node node = doc.selectSingleNode("//IsComplexOnlineResult");
			String onLineOffLine = node.getText();
			if (onLineOffLine.trim().equals("true"))
				isOnline = true;
		} catch (Exception e) {			
		}
		return isOnline;
	}

	/**
	 * Local booking state is reset even when there is no session. The id is cleared only after the
	 * cancel call succeeds, so a failed cancel keeps it for another attempt; the expiry is left as
	 * it is.
	 */
	public void cancelBooking() {
		discountedCards = new ArrayList<String>();
		SkApplication.isBookingConfirmed = false;
		// cancelBooking a booking that never happened
		if (SkApplication.bapiSessionId.equals("")) {
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID",
				SkApplication.bapiSessionId));
		try {
			callBapi("CancelBooking", params);
			SkApplication.bapiSessionId = "";
		} catch (Exception e) {			
		}

	}

	/**
	 * Seat ids are joined with "||", e.g. {"A1","A2"} becomes "A1||A2" in the set's iteration
	 * order. Returns the reply's seat nodes, or null with errors set when the set is empty, the
	 * session cannot be made, the call fails or the reply lists no seats. seatsToBook must not be
	 * null.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * Reserve Seats
	 * @param seatsToBook
	 * @param performanceId
	 * @return
	 */
	public List reserveSeats(Set<String> seatsToBook, String performanceId) {
		
		List list = null;

		// reserve all Seats
		//get session
		String sessionId = getId();
		
		if (sessionId != null && !sessionId.equals("")) {
			
			if (seatsToBook.size() == 0) {
				errors = "Please select seats to book.";
				list = null;
			} else {
				
				String[] tmpSeats = seatsToBook
						.toArray(new String[seatsToBook.size()]);
				//join all seats together with double pipes(||)
				String seats = TextUtils.join("||", tmpSeats);
				//build new node/list of parameters to pass to Bapi
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("performanceID", performanceId));
				params.add(new BasicNameValuePair("sessionID",
						sessionId));
				params.add(new BasicNameValuePair("seats", seats));
				
				Document oDOC;
				try {
					oDOC = callBapi("ReserveSeats", params);
				} catch (Exception e) {
					errors = "Sorry, there was a problem reserving your seats.";
					return null;
				}
				
				//Get a list of the reserved seats
				list = oDOC
						.selectNodes("//ReserveSeatsResult/Seat/Seat");
				if (list == null || list.isEmpty()) {
					list = oDOC
							.selectNodes("//ReserveSeatsResult/Seat");
					if (list == null || list.isEmpty()) {
						errors = "Sorry, there was a problem reserving your seats.";
						list = null;
					}
				}
			}
		} else {
			errors = "Sorry, a problem occurred creating your session.";
			list = null;
		}
		return list;
	}

	/**
	 * Same as reserveSeats except the server chooses the seats; zero or a negative count is
	 * rejected before any session is created or request sent.
	 */
	@SuppressWarnings("unchecked")
	public List reserveNumberOfSeats(int numberOfSeat, String performanceId) {
		errors = "";
		List list = null;
		if (numberOfSeat <= 0) {
			errors = "Please select seats to book.";
			list = null;
		} else {
			// reserve all Seats
			String sessionId = getId();
			if (sessionId.equals("")) {
				errors = "Sorry, a problem occurred creating your session.";
				list = null;
			} else {	
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("sessionID", sessionId));
				params.add(new BasicNameValuePair("performanceID",
						performanceId));
				params.add(new BasicNameValuePair("numberOfSeats", Integer
						.toString(numberOfSeat)));
				
				Document oDOC;
				try {
					// Only the request itself is guarded; an empty session id has already been
					// turned into an error above.
					oDOC = callBapi("ReserveNumberOfSeats", params);
				} catch (Exception e) {
					errors = "Sorry, there was a problem reserving your seats.";
					return null;
				}
				list = oDOC
						.selectNodes("//ReserveNumberOfSeatsResult/Seat/Seat");

				if (list == null || list.isEmpty()) {
					list = oDOC
							.selectNodes("//ReserveNumberOfSeatsResult/Seat");
					if (list == null || list.isEmpty()) {
						errors = "Sorry, there was a problem reserving your seats.";
						list = null;
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Finalizes the basket for a credit card payment
	 */
	public void finalizeBasket() {
		// Errors from the call are ignored, so the caller gets no sign of success; getId may
		// create a session if none is stored.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID", getId()));
		params.add(new BasicNameValuePair("PaymentType", "CreditCard"));
		
		try {
			callBapi("FinalizeBasket", params);
		} catch (Exception e) {
		}
	}

	/**
	 * Gets details of the current selected seats/tickets and returns this as
	 * BapiBasket object
	 * 
	 * @return Returns BapiBasket or null on failure
	 */
	public BapiBasket getBasketItems() {
		// Each basket item is classified by ItemType: box office items become seat lines and add
		// to the subtotal, discount items become numbered discount lines, and CSI and commission
		// items set single amounts. The total is subtotal minus discount plus CSI plus booking
		// fee.
		String itemTypeCSI = "CSI";
		String itemTypeCommission = "Commission";
		String itemTypeDiscount = "Discount";
		String itemTypeBoxOffice = "Box Office";

		String seatTypeUnreserved = "SEAT_TYPE_UNRESERVED";

		@SuppressWarnings("unchecked")
		List results = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID", getId()));

		Document oDOC;
		try {
			oDOC = callBapi("GetBasketItems", params);
		} catch (Exception e) {
			errors = "There was a problem with your booking, please restart the process";
			return null;
		}

		// Nested items are used when any exist; if there are none nested and none flat the basket
		// is treated as broken and null returned; otherwise the flat items are used.
		if (oDOC
				.numberValueOf("count(//GetBasketItemsResult/BasketItem/BasketItem)")
				.intValue() != 0) {
			results = oDOC
					.selectNodes("//GetBasketItemsResult/BasketItem/BasketItem");
		} else {
			if (oDOC
					.numberValueOf(
							"count(//GetBasketItemsResult/BasketItem)")
					.intValue() == 0) {
				errors = "There was a problem with your booking, please restart the process";
				return null;

			} else {
				results = oDOC
						.selectNodes("//GetBasketItemsResult/BasketItem");
			}
		}

		BapiBasket bapiBasket = new BapiBasket();
		// The basket reference is the session id.
		bapiBasket.setReference(getId());
		int counter = 1;
		for (Iterator<?> iter = results.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();

			// elementTextTrim gives null for a missing child, and ItemType, TicketTypeCode and
			// TotalPrice are dereferenced below, so an item lacking one of them throws out of this
			// method.
			String itemType = element.elementTextTrim("ItemType");
			String seatType = element.elementText("SeatType");
			String seatRow = element.elementTextTrim("SeatRow");
			String seatNumber = element.elementTextTrim("SeatNumber");
			String ticketTypeCode = element.elementTextTrim("TicketTypeCode");
			String ticketTypeDescription = element
					.elementTextTrim("ModifierToken");
			String TotalPrice = element.elementTextTrim("TotalPrice");
			double tmpTotalPrice = Double
					.parseDouble(TotalPrice.replaceAll("\\D", "")) / 100;
			DecimalFormat decFmt = new DecimalFormat("#0.00");
			TotalPrice = "R" + decFmt.format(tmpTotalPrice / 100);
			long TotalPriceCents = (long) tmpTotalPrice;

			// A ticket type code of "sc" in any case switches off the halved booking fee flag;
			// nothing here switches it back on.
			if (ticketTypeCode.toLowerCase().equals("sc")) {
				bapiBasket.setHalveBookingFee(false);
			}

			if (itemType.equals(itemTypeCSI)) {
				bapiBasket.setCsi(TotalPriceCents);

			} else if (itemType.equals(itemTypeCommission)) {
				bapiBasket.setBookingfee(TotalPriceCents);

			} else if (itemType.equals(itemTypeDiscount)) {
				bapiBasket.addDiscountCard(counter + " "
						+ ticketTypeDescription, TotalPrice);
				counter++;
				bapiBasket.addDiscount(TotalPriceCents);

			} else if (itemType.equals(itemTypeBoxOffice)) {

				// SeatType is read untrimmed, so surrounding whitespace fails this match.
				// Unreserved seats are labelled with a "Card" prefix, e.g. row "B", number "7"
				// gives "CardB7"; reserved seats give "B7".
				if (seatType.equals(seatTypeUnreserved)) {
					bapiBasket.addSeat("Card" + seatRow + seatNumber,
							TotalPrice);
				} else {
					bapiBasket.addSeat(seatRow + seatNumber, TotalPrice);
				}
				// CSI and commission use setters, so the last such item wins, while discounts and
				// box office amounts accumulate.
				bapiBasket.addToSubTotal(TotalPriceCents);
			}
		}
		long bookingFee = bapiBasket.getBookingfee();
		// Example: subtotal 120, discount 20, CSI 5 and booking fee 10 give a total of 115.
		long total = bapiBasket.getSubtotal() - bapiBasket.getDiscount()
				+ bapiBasket.getCsi() + bookingFee;
		bapiBasket.setTotal(total);

		return bapiBasket;
	}

	/**
	 * Synchronized so concurrent calls on one instance do not interleave updates to
	 * discountedCards and errors. Returns true only when the service marks the discount valid;
	 * every other path sets errors and returns false.
	 */
	public synchronized boolean addDiscount(String performanceId,
			String cardNumber) {
		errors = "";
		// Non-digits are stripped first, e.g. "1234-5678 90" becomes "1234567890"; fewer than 8
		// digits is rejected without a request.
		String GCINumberString = cardNumber.replaceAll("[^0-9]+", "");
		if (GCINumberString.length() < 8) {
			errors = String
					.format(
							"Card number %s appears to be invalid, please check you have entered the entire number and try again.",
							GCINumberString);
			return false;
		} else if ((!GCINumberString.startsWith("735331"))
				&& discountedCards.contains(GCINumberString)) {
			// Account number does not start with 735331 and it has already been
			// used
			errors = "You cannot use the same Club Number twice for the same booking";
			return false;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID", getId()));
		// Each call asks for exactly one discount, with the subscription flag fixed to false.
		params.add(new BasicNameValuePair("setSubscribed", "false"));// Receive
																		// E-mail
																		// Notifications
		params.add(new BasicNameValuePair("numberOfDiscounts", "1"));
		params.add(new BasicNameValuePair("token", GCINumberString));
		params.add(new BasicNameValuePair("performanceID", performanceId));

		Document oDOC;
		try {
			oDOC = callBapi("AddDiscount", params);
		} catch (Exception e) {
			errors = "There was a problem with your booking, please restart the process";
			// If the request failed before a reply was parsed, strLastXML still holds an earlier
			// reply. The text from "soap:Server: " up to the next "<" becomes the message, e.g.
			// "soap:Server: Card expired</x>" yields "soap:Server: Card expired".
			if ((strLastXML != null)
					&& (strLastXML.indexOf("soap:Server: ") != -1)) {
				int startCut = strLastXML.indexOf("soap:Server: ");
				int endCut = strLastXML.indexOf("<", startCut);
				if (endCut != -1) {
					String fancyError = strLastXML.substring(startCut, endCut);
					if ((fancyError != null) && (fancyError.length() > 0)) {
						errors = fancyError;
					}
				}
			}
			return false;
		}

		String strDiscountValid = "";
		// A reply without IsDiscountValid is treated as not valid.
		if ((oDOC.selectSingleNode("//AddDiscountResult/IsDiscountValid")) != null) {
			strDiscountValid = oDOC.selectSingleNode(
					"//AddDiscountResult/IsDiscountValid").getText();
		}
		if (strDiscountValid.trim().equals("true")) {
			// Numbers are recorded only after acceptance and only once, which feeds the duplicate
			// check above.
			if (!discountedCards.contains(GCINumberString))
				discountedCards.add(GCINumberString);
			return true;
		} else {
			Node reasonNode = oDOC
					.selectSingleNode("//AddDiscountResult/Reason");
			String strError = null;
			if (reasonNode != null) {
				strError = reasonNode.getText();
			}
			if (strError != null) {
				// Reason text is matched case-insensitively by substring in this order, so a
				// reason containing "technical" wins over the later phrases; unmatched reasons are
				// shown as sent.
				if (strError.toLowerCase().indexOf("technical") != -1) {
					errors = "Card number " + GCINumberString
							+ " appears to be invalid.";

				} else if ((strError).toLowerCase().indexOf("card is invalid") != -1) {
					errors = "Card " + GCINumberString + " is invalid.";

				} else if ((strError).toLowerCase().indexOf("card is deactivated") != -1) {
					errors = "Card " + GCINumberString + " is not active.";
				} else {
					errors = strError;
				}
			} else {
				errors = "Sorry, your discount could not be added at this time.";
			}
		}

		return false;

	}

	/**
	 * Creates a reader that does not resolve external entities
	 */
	private static SAXReader createReader() {
		// The resolver returns empty input for every external entity, so entities or DTDs named in
		// a reply are never fetched.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Builds a GET URL of the form ...?method=X&params&version=V, e.g. method CancelBooking with
	 * sessionID=abc and a failed version lookup gives
	 * "...method=CancelBooking&sessionID=abc&version=1.1". Any failure, including a null stream, a
	 * parse error or a reply with a known error phrase, is rethrown as DocumentException, so
	 * callers need one catch.
	 */
	public Document callBapi(String method, List<NameValuePair> params)
			throws DocumentException {
		SAXReader reader = createReader();
		Document document = null;

		String url = String
				.format(
						
						"https://api.booking.example/bapi_newsite/scriptapps.php?method=%s",
						method);
		String app_version = "1.1";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Parameter names and values are URL-encoded as UTF-8 before being appended.
		String encodedParams = URLEncodedUtils.format(params, "UTF-8");
		String versionParam = "version=" + app_version;
		encodedParams = encodedParams + "&" + versionParam;

		if (encodedParams != null && !encodedParams.equals("")) {
			url = url + "&" + encodedParams;
		}

		try {
			document = reader.read(getUrl(url));

			// A reply that parses but contains a known error phrase is still treated as a failure.
			if (!isValidDocument(document)) {
				throw new DocumentException();
			}
		} catch (Exception e) {
			throw new DocumentException(e);
		}

		return document;
	}

	/**
	 * POSTs to the payment endpoint with the method name added to the caller's own parameter list.
	 * Unlike callBapi it skips the error-phrase check and returns null on any failure, which
	 * callers' catch blocks then handle.
	 */
	public Document callBapiSecure(String method, List<NameValuePair> params)
			throws DocumentException {
		SAXReader reader = createReader();
		Document document = null;

		String url = "https://secure.booking.example/payment/__bapi/script.php";

		params.add(new BasicNameValuePair("method", method));

		try {
			InputStream isGetURL = postUrl(url, params);
			document = reader.read(isGetURL);
		} catch (Exception e) {

		}

		return document;

	}

	/**
	 * Plain substring search over the whole serialized reply, so an error phrase anywhere, even
	 * inside data, rejects it.
	 */
	private boolean isValidDocument(Document doc) {
		boolean validDoc = false;
		final String[] errorStrings = { "Connection refused",
				"headers timed out", "soap:Server", "HTTP ERROR",
				"Object reference", "ApplicationException", "SoapException",
				"Validation Error", "Invalid action",
				"Server was unable to process request",
				"Server was unable to read request.", "soap:Client:",
				"sksoapclient: found operation",
				"There is an error in XML document" };

		strLastXML = doc.asXML();

		if (strLastXML != null) {
			for (int i = 0; i < errorStrings.length; i++) {
				String curString = errorStrings[i];

				if (strLastXML.indexOf(curString) != -1) {
					return false;
				}
			}
			validDoc = true;
		}
		return validDoc;
	}

	/**
	 * Writes the document pretty-printed to standard output; write errors are ignored.
	 */
	public void printDocument(Document doc) {
		if (doc == null)
			return;
		OutputFormat format = OutputFormat.createPrettyPrint();
		try {
			XMLWriter writer = new XMLWriter(System.out, format);
			writer.write(doc);
			writer.close();
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Exceptions from MyHttpGet are printed and swallowed, giving a null stream.
	 */
	public InputStream postUrl(String urlString, List<NameValuePair> params)
			throws IOException {
		InputStream stream = null;
		try {
			stream = mHttpGet.postUrl(urlString, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * A null stream returned here makes the read in callBapi fail, which callBapi reports as
	 * DocumentException.
	 */
	public InputStream getUrl(String urlString) throws IOException {
		InputStream stream = null;
		try {
			stream = mHttpGet.getUrl(urlString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Once confirmed, repeated calls return true without a request until newSession or
	 * cancelBooking resets the flag. Digits and minus signs are kept from the reply, e.g. "Ref
	 * 48213" gives 48213 and confirms, "-3" is negative and fails, and empty text throws
	 * NumberFormatException and fails.
	 */
	public boolean confirmBooking() {
		if (SkApplication.isBookingConfirmed)
			return true;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID", getId()));
		Document doc;
		try {
			doc = callBapi("ConfirmBooking", params);
		} catch (Exception e) {
			return false;
		}

		try {
			Node node = doc.selectSingleNode("//ConfirmBookingResult");
			String nodeText = node.getText();
			long numBookingReference = Long.parseLong(nodeText.replaceAll(
					"[^0-9-]", ""));

			if (numBookingReference >= 0) {
				SkApplication.isBookingConfirmed = true;
				return true;
			} else {
				SkApplication.isBookingConfirmed = false;
				return false;
			}
		} catch (Exception e) {
			SkApplication.isBookingConfirmed = false;
			return false;
		}
	}

	/**
	 * Matches the reply text case-insensitively; broken, timed out, cancelled, unknown text and
	 * any request failure all map to INACTIVE.
	 */
	public int getSessionState() {
		int intResult = SESSION_STATE_INACTIVE;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID", getId()));

		String strResult = null;
		try {
			Document doc = callBapi("GetSessionState", params);
			strResult = doc.selectSingleNode("//GetSessionStateResult")
					.getText();
		} catch (Exception e) {
			return SESSION_STATE_INACTIVE;
		}

		if ((strResult.equalsIgnoreCase("Broken Booking")
				|| strResult.equalsIgnoreCase("Timed Out Booking") || strResult
				.equalsIgnoreCase("Cancelled Booking"))) {
			intResult = SESSION_STATE_INACTIVE;
		} else if ((strResult.equalsIgnoreCase("New Booking") || strResult
				.equalsIgnoreCase("Active Booking"))) {
			intResult = SESSION_STATE_ACTIVE;
		} else if (strResult.equalsIgnoreCase("Confirmed Booking")) {
			intResult = SESSION_STATE_CONFIRMED_BOOKING;
		} else if (strResult.equalsIgnoreCase("Complete Booking")) {
			intResult = SESSION_STATE_COMPLETE_BOOKING;
		} else if (strResult.equalsIgnoreCase("Refunded and Cancelled Booking")) {
			intResult = SESSION_STATE_REFUNDED_CANCELLED;
		} else if (strResult.equalsIgnoreCase("Paid Booking")) {
			intResult = SESSION_STATE_PAID_BOOKING;
		} else {
			intResult = SESSION_STATE_INACTIVE;
		}
		return intResult;
	}

	/**
	 * Strips non-digits from the voucher and from the reply, then divides by 100 with integer
	 * division, e.g. "12345" gives 123; any failure gives 0.
	 */
	@Deprecated
	public long getMiMoneyVoucherBalance(String voucherNumber) {
		long returnVal = 0;
		voucherNumber = voucherNumber.replaceAll("\\D", "");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("VoucherNumber", voucherNumber));
		try {
			Document doc = callBapi("GetMiMoneyVoucherBalance", params);
			String strResult = doc.selectSingleNode(
					"//GetMiMoneyVoucherBalanceResult").getText();
			if (strResult != null) {
				returnVal = (Long.parseLong(strResult.replaceAll("\\D", "")) / 100);
			}
		} catch (Exception e) {
			returnVal = 0;
		}
		return returnVal;
	}

	/**
	 * Result codes come from the value attribute of the result node: "0" means paid, "1" sets the
	 * not-enough-credit message, and "2" or "3" set the generic message. Any other code returns
	 * false with errors left empty, since it was cleared on entry.
	 */
	public boolean submitMiMoneyPayment(String voucherNumber,
			String cellphoneNumber) {
		boolean paid = false;
		errors = "";
		discountedCards = new ArrayList<String>();

		//Remove all non digits from both numbers
		voucherNumber = voucherNumber.replaceAll("\\D", "");
		cellphoneNumber = cellphoneNumber.replaceAll("\\D", "");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("VoucherNumber", voucherNumber));
		params.add(new BasicNameValuePair("CellphoneNumber", cellphoneNumber));
		params.add(new BasicNameValuePair("sessionID", getId()));

		try {
			Document oDOC = callBapiSecure("SubmitMiMoneyPayment", params);
			String strResultCode = oDOC.selectSingleNode(
					"//SubmitMiMoneyPaymentResult").valueOf("@value");
			if (strResultCode == null) {

				// Hardcode error string
				errors = "An error has occurred, your voucher has not been debited.\n\nPlease try again later\n\n Or you can contact the MiMoney system support centre on 010 5550100";

				return false;
			} else if (strResultCode.equals("0")) {
				// SUCCESS
				paid = true;
			} else if (strResultCode.equals("1")) {
				// 1 = Not enough credit
				errors = "You do not have enough credit on your voucher.\n\nPlease use a different voucher or pay via credit card.";
			} else if (strResultCode.equals("2") || strResultCode.equals("3")) {
				errors = "An error has occurred, your voucher has not been debited.\n\nPlease try again later\n\n Or you can contact the MiMoney system support centre on 010 5550100";
				paid = false;
			}
		} catch (Exception e) {
			errors = "An error has occurred, your voucher has not been debited.\n\nPlease try again later\n\n Or you can contact the MiMoney system support centre on 010 5550100";
			paid = false;
		}

		return paid;

	}

	/**
	 * Single-digit months are padded, e.g. "3" becomes "03". A gateway error in the reply's second
	 * debug element ends the call with a mapped message; otherwise the session state decides, and
	 * only COMPLETE_BOOKING counts as paid.
	 */
	public boolean submitCreditCardPayment(String cardHolder,
			String cardNumber, String cardCVV, String expiryMonth,
			String expiryYear) throws Exception {

		// reset
		discountedCards = new ArrayList<String>();

		cardNumber = cardNumber.replaceAll("\\D", "");
		if (expiryMonth.length() == 1) {
			expiryMonth = "0" + expiryMonth;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionID", getId()));
		params.add(new BasicNameValuePair("Holder", cardHolder));
		params.add(new BasicNameValuePair("Number", cardNumber));
		params.add(new BasicNameValuePair("Year", expiryYear));
		params.add(new BasicNameValuePair("Month", expiryMonth));
		params.add(new BasicNameValuePair("CVV2", cardCVV));

		Document doc;
		try {
			doc = callBapiSecure("SubmitPayment", params);
		} catch (Exception e) {
			errors = "An error has occurred, your voucher has not been debited.\n\nPlease try again later\n\n Or you can contact the MiMoney system support centre on 010 5550100";
			return false;
		}
		boolean paid = false;
		try {
			Node node = doc
					.selectSingleNode("/array/debug[2]/description[position()=1]");
			if (node != null) {
				String err = node.getText();
				// Brackets are turned into "#" and the greedy DOTALL pattern captures from "Code#"
				// to the last "#", e.g. "... Code [32005]" becomes "... Code #32005#" and yields
				// "32005".
				if (err.indexOf("Nomad Code") != -1) {
					err = err.replace("[", "#");
					err = err.replace("]", "#");
					String pattern = "Code#(.*)#";
					Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
					// Match against your input string
					Matcher m = p.matcher(err);
					// If the string matches then there will be a match to find
					if (m.find()) {
						err = m.group(1);
					}
				        // Hard-coding some errors
				        if (err.equals("32005")) {
				        	errors = "Please note that your credit card has expired. \nPlease try another card";
				        } else if (err.equals("32006")) {
				        	errors = "Please note that this card type is not supported.\n\nThe transaction has failed and your account has not been debited.\n\nPlease ensure that you have entered the correct card number.\n\nIf the problem persists please contact Ticketline on 080 55501\n\nReference number: " + getId();
				        } else if (err.equals("32011") || err.equals("32002")) {
				        	errors = "Please note that your card has been declined by the bank. \nPlease contact your bank for further assistance.";
				        } else if (err.equals("32049")) {
				        	errors = "Please note that this transaction has failed as the card has been reported to the bank as Lost or Stolen. \nPlease contact your bank for further assistance.";
				        } else {
						errors = "The transaction has failed and your account has not been debited.\n\nPlease contact Ticketline on 08055501 for further assistance.\n\nReference number: " + getId();
				        }
					return false;
				}
			}
		} catch (Exception e) {
		}

		// Without a gateway error, the session state is what tells whether the payment went
		// through.
		int paymentStatus = getSessionState();
		switch (paymentStatus) {
		case Bapi.SESSION_STATE_INACTIVE:
		// Covers INACTIVE and any value not listed below.
		default:
			errors = "Sorry, there has been an error booking. You have not been charged. \n\nPlease do another booking.";
			paid = false;
			break;
		case Bapi.SESSION_STATE_CONFIRMED_BOOKING:
			errors = "Your card was rejected and you have not been charged. Please do another booking or try another card.";
			paid = false;
			break;
		case Bapi.SESSION_STATE_PAID_BOOKING:
			errors = "Sorry, there has been an error booking. Please contact ticketline. Ticketline on 08055501 for further assistance.\n\nReference number: "
					+ getId();
			paid = false;
			break;
		case Bapi.SESSION_STATE_BROKEN_BOOKING:
			errors = "Sorry, there has been an error booking.";
			paid = false;
			break;
		case Bapi.SESSION_STATE_COMPLETE_BOOKING:
			paid = true;
			break;
		// The only case that throws; errors is set first so the caller's handler can show it.
		case Bapi.SESSION_STATE_TIMED_OUT:
			errors = "Error - Your booking has timed out. You have not been charged. \n\nPlease try another booking";
			throw new Exception();
		case Bapi.SESSION_STATE_REFUNDED_CANCELLED:
			errors = "Sorry, there has been an error booking. Your booking has been cancelled and refunded. ";
			paid = false;
			break;
		}
		return paid;

	}

	/**
	 * Same as the three-argument form with no voucher number.
	 */
	public void sendSMS(String cellphoneNumber, String paymentMethod) {
		sendSMS(cellphoneNumber, paymentMethod, null);
	}

	public void sendSMS(String cellphoneNumber, String paymentMethod,
			String voucherNumber) {
		
		String url = "";
		String voucherString = "";
		// A voucher is appended only for methods other than "creditCard" and only when it is
		// non-empty.
		if (!paymentMethod.equals("creditCard") && (voucherNumber != null) && !voucherNumber.equals("")) { 
			voucherString = "&voucher="+voucherNumber;
		}		
		url = String
				.format(
						"https://secure.booking.example/mobile/pay/sms/?to=%s&paymentType=%s&bapiSession=%s&channel=app.android%s",
						cellphoneNumber, paymentMethod, getId(), voucherString);
		
		
		try {
			// Only the request is made; the reply stream is ignored and nothing reports failure.
			getUrl(url);
		} catch (IOException e) {
		}
	}

}
