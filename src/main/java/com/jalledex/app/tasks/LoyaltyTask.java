/*
 * Looks up aliases for loyalty card numbers from a remote XML feed and saves each card with its
 * alias through the host activity. The request runs in doInBackground, and parsing runs in
 * onPostExecute on the UI thread. If the feed has no club_cards element, or anything fails, the
 * raw card numbers are saved without names instead.
 */
package com.jalledex.app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.feeds.MyHttpGet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoyaltyTask extends AsyncTask<Void, Void, Void> {
	
	private BaseActivity activity = null;
	public MyHttpGet httpGuy;
	public String url = "https://www.cinema-feed.example/scripts/xml_feed.php?name=club_card_aliases&card_numbers=";
	/**
	 * The caller sets this before execute. It is appended verbatim to url to form the request.
	 */
	public String cardNumbers = "";
	public String response = "";
	
	public LoyaltyTask(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(Void... params) {		
		Log.d("Loyalty", "Going to check the sk server for aliases");
		
		httpGuy = new MyHttpGet();
		Log.d("Loyalty", this.url + this.cardNumbers);
		this.response = httpGuy.getUrlToString(this.url + this.cardNumbers);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		String xml = this.response;
		try {
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			NodeList nl;
			
			nl = doc.getElementsByTagName("club_cards");
			
			if(nl.getLength() ==  0) {
				activity.loyaltySaveCardsWithoutNames(cardNumbers);
			} else {
				
				// Walks the children of the first club_cards element, each child being one card.
				// Its number and alias elements give their values through their first child node.
				// Elements with no child are skipped, so a missing alias saves an empty name.
				Node n = nl.item(0);
				n = n.getFirstChild();
				while(n != null){
					Node child = n.getFirstChild();
					String cardName = "";
					String cardNumber = "";
					while(child != null){
						Node child2 = child.getFirstChild();
						if(child2 != null) {
							if(child.getNodeName().equals("number")) {
								cardNumber = child2.getNodeValue();
							}
							
							if(child.getNodeName().equals("alias")) {
								cardName = child2.getNodeValue();
							}
						}

						child = child.getNextSibling();
					}
					//Remove unwanted characters from the alias
					cardName = cardName.replaceAll("[^0-9A-Za-z ]", "");
					
					//Save the card with its alias
					Log.d("Loyalty", "Saving card " + cardName + " : " + cardNumber);
					// By now the alias keeps only letters, digits and spaces: "Mum's card!"
					// becomes "Mums card". The number is saved as read.
					activity.loyaltySaveCard(cardName, cardNumber);
					n = n.getNextSibling();
				}
			}

		} catch (Exception e) {
			Log.d("Loyalty", "Something went wrong " + e.getMessage());
			// Any failure lands here, including a null response making getBytes throw, and falls
			// back to saving the numbers unnamed.
			activity.loyaltySaveCardsWithoutNames(cardNumbers);
			e.printStackTrace(); 
		}	
	}
	
}
