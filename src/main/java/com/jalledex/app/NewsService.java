package com.jalledex.app;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

/**
 * Fetches the news list, or one article when the intent has "single" with its "id" and "type", and
 * sends the feed's XML to the intent's "MESSENGER" as "newsList". A failed fetch sends nothing; the
 * screens time out on their own.
 */
public class NewsService extends IntentService {

	public NewsService() {
		super("NewsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = "http://www.jalledex.example/website/scripts/xml_feed.php?name=news_android";
		// Without "single" the whole list is fetched. A missing "type" or "id" goes into the query
		// as the text "null".
		if (intent.getBooleanExtra("single", false)) {
			url = String.format("http://www.jalledex.example/website/scripts/xml_feed.php?name=news_detail_android&type=%s&id=%s",
					intent.getStringExtra("type"), intent.getStringExtra("id"));
		}
		// Every failure is caught here, and nothing is sent: a failed fetch or parse, or an intent
		// with no MESSENGER.
		try {
			Document document = new SAXReader().read(url);
			Bundle data = new Bundle();
			data.putString("newsList", document.getRootElement().asXML());
			// Taken from the message pool rather than allocated.
			Message message = Message.obtain();
			message.setData(data);
			((Messenger) intent.getParcelableExtra("MESSENGER")).send(message);
		} catch (Exception e) {
		}
	}
}
