/*
 * Fetches a news XML feed on a background thread and hands the XML text to the listener, either as
 * the news list or as one item's detail when an id is given. fetchXml first asks readXmlCache for
 * a copy under an hour old, keyed by the MD5 of the URL. On a miss it parses the URL with dom4j,
 * serialises the root element and stores it through saveXmlCache. Any exception, or a null result,
 * cancels the task, so the listener gets onTaskCancelled(null) instead of onTaskComplete.
 */
package com.jalledex.app.tasks;

import android.os.AsyncTask;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.SkApplication;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class NewsTask extends AsyncTask<Void, Void, Void> {

	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();
	private BaseActivity activity = null;
	private String errorMessage = "";

	
	private String id = "";
	private String type = "1";
	
	String newsXml = null;

	AsyncTaskCompleteListener<String> listener;
	
	/**
	 * An empty posterId becomes null, which later selects the list feed; a null or empty type
	 * falls back to "1".
	 */
	public NewsTask(BaseActivity activity, String posterId, String type, AsyncTaskCompleteListener<String> listener) {
		String id = posterId;
		if (id == null || "".equals(id)) id = null;
		String news_type = type;
		if (news_type == null || "".equals(news_type)) news_type = "1";
		
		this.id = id;	
		this.activity = activity;
		this.type = news_type;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String url = "http://www.jalledex.example/website/scripts/xml_feed.php?name=news_android";
			if (this.id != null) {
				// For example, type "2" and id "15" give a URL ending in "&type=2&id=15".
				url = String.format("http://www.jalledex.example/website/scripts/xml_feed.php?name=news_detail_android&type=%s&id=%s", this.type, this.id);
			}
			newsXml = fetchXml(url);
		} catch (Exception e) {
			cancel(true);
		} finally {
			// fetchXml swallows parse errors and returns null, so this check is what turns a
			// silent failure into a cancellation.
			if (newsXml == null && !isCancelled()) {
				cancel(true);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (isCancelled()) {
			onCancelled();
		} else{
			try {
				// An exception thrown by the listener itself is reported as a cancellation.
				listener.onTaskComplete(newsXml);			
			} catch (Exception e){
				onCancelled();
			}
		}
	}

	@Override
	protected void onCancelled() {
		try {
			// Always passes null, and any exception from the listener is ignored.
			listener.onTaskCancelled(null);
		} catch (Exception e){
		}
	}

	/**
	 * Returns null when the cache folder can't be resolved, or when the file is missing, older
	 * than 60 minutes, unreadable or empty.
	 */
	protected String readXmlCache(String url) {

		String results = null;

		File cacheDir;

		// Does the cache dir exist?
		try {
			File cacheRoot = StorageUtils.getCacheDirectory(activity);

			cacheDir = new File(cacheRoot.getPath()+"/"+"XmlCache");
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		} catch(Exception e) {
			return results;
		}



		// Check if this file exists

		// Get the filename of the file (It is just the MD5 of the URL)
		String fileName = SkApplication.md5(url);

		File file = new File(cacheDir, fileName);

		if(file.exists()) {

			// check if its expired
			long lastModifiedTimestamp = file.lastModified(); 
			Date now = new Date();
			long currentTime = now.getTime(); 

			// Whole minutes since the last write, truncated: 3,659,000 ms gives 60 and is still
			// fresh, while 3,660,000 ms gives 61 and is treated as expired.
			long difference = (currentTime-lastModifiedTimestamp) / (1000*60); 

			if (difference <= 60) {

				// Not expired, read it and return it
				try {
					results = "";

					BufferedReader br = new BufferedReader(new FileReader(file.getAbsolutePath()));

					String aDataRow = br.readLine();
					while (aDataRow != null){
						// Lines are joined without separators, so any newlines in the cached text
						// are lost.
						results += aDataRow;
						aDataRow=br.readLine();
					}
					br.close();

				} catch (Exception e) {
					return null;
				}

				if ("".equals(results)) results = null;
			}
		}

		return results;
	}

	/**
	 * Overwrites any earlier copy for the same URL; write errors are ignored, so a failed save
	 * never fails the fetch.
	 */
	protected void saveXmlCache(String url, String xml) {
		File cacheRoot = StorageUtils.getCacheDirectory(activity);
		File cacheDir = new File(cacheRoot.getPath()+"/"+"XmlCache");

		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		String fileName = SkApplication.md5(url);

		File file = new File(cacheDir, fileName);

		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));

			bufferedWriter.write(xml);
			bufferedWriter.close();
		} catch (Exception e) {
			return;
		}		
	}

	public String fetchXml(String url) {
		
		String cached = readXmlCache(url);
		
		if (cached != null && !"".equals(cached)) {
			return cached;
		}
		
		SAXReader reader = new SAXReader();
		try {
			// Turns off resolution of external general and parameter entities; parsers that lack
			// these features keep their defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// The parser does not support these features
		}
		// Type "1" is also the default when no id is given, so the list feed is always read as
		// ISO-8859-1; other types use the parser's own detection.
		if (this.type.equals("1")) {
			reader.setEncoding("iso-8859-1");
		}
		
		String ret = null;
		
		try {
			Document newsDocument = reader.read(url);
			// Only the root element is serialised, so the returned and cached text has no XML
			// declaration.
			ret = newsDocument.getRootElement().asXML();
			// The cache is written only after a successful parse.
			saveXmlCache(url, ret);
		} catch (DocumentException e) {
			// NOTE. DO NOTHING
		}

		return ret;
	}
}
