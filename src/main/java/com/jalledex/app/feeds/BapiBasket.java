package com.jalledex.app.feeds;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable, so every field here is part of the serialized form that serialVersionUID pins.
 */
public class BapiBasket implements Serializable {
	private static final boolean DEBUG = false; 
	
	private static final long serialVersionUID = -1677626774553791104L;

	static final String TAG = Bapi.class.getSimpleName();
	protected long subtotal = 0;
	protected long bookingfee = 0;
	protected long discount = 0;
	protected long csi = 0;
	protected long total = 0;
	
	protected boolean halveBookingFee = false;
	
	protected String reference = "";

	// Discount cards. "number"=>"request amount"
	HashMap<String, String> discountCards = new HashMap<String, String>();

	// Seats booked. "seatName"=>"seatPrice"
	HashMap<String, String> seatsBooked = new HashMap<String, String>();

	/**
	 * Returns the live map, so changes made by the caller alter the basket.
	 */
	public HashMap<String, String> getDiscountCards() {
		return discountCards;
	}

	/**
	 * Adds a discount card to the basket with the given amount. Replaces the
	 * amount if the card has already been added.
	 * 
	 * @param cardNumber
	 * @param amount
	 */
	public void addDiscountCard(String cardNumber, String amount) {
		discountCards.put(cardNumber, amount);
	}

	public HashMap<String, String> getSeatsBooked() {
		return seatsBooked;
	}

	/**
	 * Adds a seat to the basket unless it is already in it.
	 * @param seatNumber
	 * @param amount
	 */
	public void addSeat(String seatNumber, String amount){
		// The first amount for a seat is kept. Adding it again with another amount changes
		// nothing, unlike addDiscountCard, which replaces.
		if (!seatsBooked.containsKey(seatNumber)){
			seatsBooked.put(seatNumber, amount);
		}
	}
	
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public boolean isHalveBookingFee() {
		return halveBookingFee;
	}

	public void setHalveBookingFee(boolean halveBookingFee) {
		this.halveBookingFee = halveBookingFee;
	}

	public long getSubtotal() {
		return subtotal;
	}

	public long getBookingfee() {
		return bookingfee;
	}

	public long getDiscount() {
		return discount;
	}

	public long getCsi() {
		return csi;
	}

	public long getTotal() {
		return total;
	}

	public void addToSubTotal(long amount) {
		subtotal += amount;
	}
	
	public void setSubtotal(long amount) {
		this.subtotal = amount;
	}

	public void setBookingfee(long amount) {
		this.bookingfee = amount;
	}

	public void addDiscount(long amount) {
		// Only the magnitude counts: addDiscount(-250) and addDiscount(250) both raise discount by
		// 250. setDiscount stores the value as given.
		this.discount += Math.abs(amount);
	}
	
	public void setDiscount(long amount) {
		this.discount = amount;
	}

	public void setCsi(long csi) {
		this.csi = csi;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	/**
	 * Counts distinct seat names, since seatsBooked is keyed by seat.
	 */
	public int getNumTickets() {
		return getSeatsBooked().size();
	}
}
