/*
 * Builds named analytics events with string key/value parameters and sends them through
 * FlurryAgent. A caller creates a Tracker with one of the event-name constants and adds
 * parameters; int and long values become decimal strings, and null or empty keys are ignored. It
 * then calls commit, or calls commitWithTimer and later endTimer for a timed event. addDefaults
 * and addBookingExtras copy the current selections held in static SkApplication fields, and
 * startSession and endSession bracket an activity's analytics session.
 */
package com.jalledex.app;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	//SCREEN determine which screen its showing
	public static final String MOVIE_LIST 							= "MovieList";
	public static final String MOVIE_DETAIL 						= "MovieDetail";
	protected static final String TIME_FILTER 							= "TimeFilter";
	protected static final String TYPE_FILTER 							= "TypeFilter";
	protected static final String CINEMAS_FOR_MOVIE 					= "CinemaFilter - Movie";
	protected static final String AREA_FILTER							= "CinemaFilter - Regions";
	protected static final String CLOSEST_CINEMAS						= "CinemaFilter - Closest";
	public static final String PERFORMANCES 						= "Performances";
	public static final String SEATING_RESERVED						= "SeatingReserved";
	public static final String SEATING_UNRESERVED					= "SeatingUnreserved";
	public static final String VIDEO_SELECTION						= "VideoSelection";

	//BOOKING
	public static final String PROFILE_SELECT						= "ProfileSelectProfile";
	public static final String PROFILE_LOGIN						= "ProfileLogin";	
	public static final String PROFILE_REGISTER 					= "Profile- RegisterForm";	
	public static final String PROFILE_EDIT 						= "ProfileEdit";
	public static final String PROFILE_FORGOT_PASSWORD 				= "ProfileForgotPassword";	

	public static final String PROFILE_LOGIN_SUBMIT					= "ProfileLoginSubmit";
	public static final String PROFILE_REGISTER_SUBMIT 				= "Profile- RegisterForm";	
	public static final String PROFILE_EDIT_SUBMIT 					= "ProfileEditSubmit";
	public static final String PROFILE_FORGOT_PASSWORD_SUBMIT		= "ProfileForgotPasswordSubmit";	
	
	public static final String PROFILE_CHECK_EMAIL 					= "Profile - RegisterCheckEmail";
	
	public static final String BOOKING_HISTORY_LIST					= "BookingHistoryList";
	public static final String BOOKING_HISTORY_DETAIL				= "BookingHistoryDetail";
	

	public static final String RESERVE_SEATS						= "ReserveSeats";
	public static final String RESERVE_NUMBER_OF_SEATS				= "ReserveNumberOfSeats";	
	public static final String CHECKOUT								= "Checkout";
	
	public static final String DISCOUNT								= "Discount";
	public static final String MIMONEY								= "MiMoney";
	public static final String BOOKING_COMPLETE						= "BookingComplete";
	public static final String DISCOUNT_SUBMIT						= "AddDiscount";
	public static final String MIMONEY_SUBMIT						= "MiMoneySubmit";
	//	Booking - Credit Card
	public static final String CREDITCARD				= "CreditCard";
	public static final String CREDITCARD_SUBMIT		= "CreditCardSubmit";
	
	//Performance SEARCH
	public static final String SEARCH								= "SearchClick";
	
	public static final String SESSION_EXPIRED						= "SessionExpired";


	public static final String IMPORT_DATA_DURATION					= "ImportData";
	public static final String IMPORT_DATA_FEEDS					= "ImportData - Feeds";
	
	protected String eventName;
	/**
	 * Public, and getParams returns this same map rather than a copy, so callers can change it
	 * directly as well as through add and remove.
	 */
	public HashMap<String, String> parameters;

	public Tracker(String eventName){
		this.eventName = eventName;
		this.parameters = new HashMap<String, String>();
	}

	/**
	 * A null or empty key is dropped silently. A repeated key overwrites the earlier value. A null
	 * value is stored as given, since HashMap allows null values.
	 */
	public void add(String key, String value) {
		if(key == null || key.equals(""))
			return;
		parameters.put(key, value);
	}

	/**
	 * The value is stored as its decimal text, e.g. 42 becomes "42"; the long overload below does
	 * the same.
	 */
	public void add(String key, int value) {
		if(key == null || key.equals(""))
			return;
		parameters.put(key, Integer.toString(value));
	}

	public void add(String key, long value) {
		if(key == null || key.equals(""))
			return;
		parameters.put(key, Long.toString(value));
	}
	
	public void addDefaults(){
		add("movieName", SkApplication.movieName);
		add("cinemaName", SkApplication.cinemaName );
		add("timeName", SkApplication.timeName );
		// Booleans are sent as the strings "true" or "false" because every parameter value is a
		// String.
		add("isCommercial", SkApplication.isCommercial?"true":"false" );
		add("isComingSoon", SkApplication.isComingSoon?"true":"false"  );
	}
	
	public void addBookingExtras(){
		add("performanceShowTime", SkApplication.performanceShowTime );
		add("bapiSessionId", SkApplication.bapiSessionId );
	}
	

	public Map<String, String> getParams() {
		return parameters;
	}

	public void remove(String key) {
		parameters.remove(key);
	}

	/**
	 * Flurry gets a fresh copy of the map, so add or remove calls made after commit don't change
	 * what was logged.
	 */
	public void commit(){
		FlurryAgent.logEvent( eventName, new HashMap<String, String>(parameters) );
	}

	/**
	 * The third argument marks the event as timed; its timer runs until endTimer is called with
	 * the same event name.
	 */
	public void commitWithTimer(){
		FlurryAgent.logEvent( eventName, new HashMap<String, String>(parameters), true );
	}

	public void endTimer() {
		FlurryAgent.endTimedEvent( eventName );
	}
	
	/**
	 * Flurry matches timed events by name, so this static form can end a timer without keeping the
	 * Tracker that started it.
	 */
	public static void endTimer(String eventName) {
		FlurryAgent.endTimedEvent( eventName );
	}

	//Flurry Analytic calls
	public static void startSession( Context context ){
		// Must be paired with endSession for the same context; VideoSelectActivity starts the
		// session in onStart and ends it in onDestroy.
		FlurryAgent.onStartSession( context, SkApplication.FlurryApiKey );
	}
	public static void endSession( Context context ){
		FlurryAgent.onEndSession( context );
	}

}
