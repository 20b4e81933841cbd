/*
 * Shows a single news article. onCreate reads the article id and type from the launching intent,
 * and onResume either starts NewsService for that article or, when no id was passed, calls
 * showMovieList. Before the service starts, setupTimer arms a 30-second watchdog. The service
 * reply, handled by myHandler, and the timer task both dismiss the shared progressDialog,
 * whichever runs first. The reply's XML goes to populate, which fills the title, an optional image
 * and the HTML body; setupTimer must run before startNewsService because the latter schedules the
 * task the former creates.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.DecodingType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NewsDetailActivity extends BaseActivity {


    private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();
	Timer timer;
	TimerTask timerTask;

	String newsId;
	String newsType;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.news_detail);

		Intent intent = getIntent();
		newsId = intent.getStringExtra("com.jalledex.app.newsId");
		newsType = intent.getStringExtra("com.jalledex.app.newsType");
        

	}

	@Override
	public void onResume() {

		super.onResume();

		// An empty id is treated like a missing one, so neither the timer nor the service is
		// started.
		if (newsId != null && !"".equals(newsId)) {
			setupTimer();
			startNewsService(newsId, newsType);
		} else {
			showMovieList();
		}
		

	}


	/**
	 * Create a timer to check if the service has timed out
	 */
	public void setupTimer() {

		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer's own thread 30 seconds after scheduling, unless myHandler
				// cancelled the timer first; prepare gives that thread a Looper so the AlertDialog
				// and its click listener can be created there, and loop at the end keeps it
				// processing the dialog's events.
				Looper.prepare();

				// Stops the request through the intent field that startNewsService stored.
				stopService(intent);
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(NewsDetailActivity.this);
				builder.setMessage("The news is currently unavailable")
						.setCancelable(false)
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										alertDialog.cancel();
										showNewsList();
									}
								});

				// alertDialog is an inherited field; the OK listener above cancels the dialog
				// through it, and a failed show leaves it null.
				alertDialog = builder.create();
				try{
					alertDialog.show();
				}catch(Exception e){
					alertDialog=null;
				}

				Looper.loop();

			}
		};
	}

    Intent intent;
	public void startNewsService(String id, String type) {

		// 30000L ms is 30 seconds; a TimerTask can be scheduled only once, so each call needs the
		// fresh task built by setupTimer.
		timer.schedule(timerTask, 30000L);
		progressDialog = SkApplication.showLoadingDialogMessage(this,
				"Loading article...");
		progressDialog.setCancelable(false);
		intent = new Intent(this, NewsService.class);
		// The service receives the single flag, the article id and type, and a Messenger wrapping
		// myHandler, so its reply arrives in handleMessage on this activity.
		intent.putExtra("single", true);
		intent.putExtra("id", id);
		intent.putExtra("type", type);
        // set the messenger
        Messenger messenger = new Messenger(myHandler);
        intent.putExtra("MESSENGER", messenger);
		// start the service
        startService(intent);

	}
	
   /**
    * Handler to run a messenger object which will process the incoming message
    * from the service. It will display the news data or provide feed back why it can't.
    * The layout will be changed from here.
    */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
          
        	if(progressDialog!=null && progressDialog.isShowing()){
        		try{
        			progressDialog.dismiss();
        		}catch(Exception e){
        			//do nothing
        		}
        	}
        	
        	// Cancelling the timer discards the pending timeout task, so the error dialog does not
        	// appear after a reply has arrived.
        	timer.cancel();
	        
           	// The reply is read from the "newsList" key of the message bundle, even for a single
           	// article.
           	String news = message.getData().getString("newsList");
            
            try {
				// Text that is not well-formed XML makes parseText throw, and the activity falls
				// back to showMovieList.
				populate(news);
			} catch (DocumentException e) {
				showMovieList();
			}
            
        }
        
    };
	
	public void populate(String news) throws DocumentException{
		
		Document NewsXML = DocumentHelper.parseText(news);

        HashMap<String, String> item = new HashMap<String, String>();

        // Every item child of the root is walked, and all child elements go into one map keyed by
        // element name, so later items overwrite earlier values: with two items that each hold a
        // name element, the second one's name is shown.
        Iterator<?> s = NewsXML.getRootElement().elementIterator("item");
    
        while (s.hasNext()) {
        
        	Element newsItem = (Element) s.next();
        	Iterator<?> c = newsItem.elementIterator();
        	while(c.hasNext()) {
        		Element tmp = (Element) c.next();
        		item.put(tmp.getName(), tmp.getText());
        	}
        	
        }
       
        TextView textNewsName = (TextView)findViewById(R.id.textNewsDetailName);
        textNewsName.setText(item.get("name"));
        textNewsName.setTextAppearance(this,R.style.MediumBlue);
        textNewsName.setSelected(true);
        textNewsName.setOnClickListener(null);
        // commercial decisions
    	if(!SkApplication.isCommercial || SkApplication.type == 3){
    		textNewsName.setTextAppearance(this,R.style.MediumGreen);
	    	LinearLayout header = (LinearLayout)findViewById(R.id.layoutMovieHeading);
	    	header.setBackgroundResource(R.drawable.n_bkg_topbar1);
	    }
        
        
        // The image view is made visible only when the article has an image element; the loader
        // shows the placeholder meanwhile and caches the picture in memory and on disc.
        if(item.containsKey("image")){
			// get the image slot
           ImageView imageView = (ImageView)findViewById(R.id.newsImage);
           imageView.setVisibility(View.VISIBLE);
           DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.news_placeholder) 
            .cacheInMemory()
            .cacheOnDisc()
            .decodingType(DecodingType.MEMORY_SAVING)
            .build();
            
            SkApplication.imageLoader.displayImage(item.get("image"),imageView,options);
       }
        
       TextView textNewsbody = (TextView)findViewById(R.id.textNewsBody);
       
       String textBody = item.get("body");
       // CDATA markers left in the body text are stripped before Html.fromHtml renders the
       // remaining markup.
       textBody = textBody.replace("<![CDATA[", "");
       textBody = textBody.replace("]]>", "");
       textNewsbody.setText(Html.fromHtml(textBody));
       
	}
	

	
}
