/*
 * Shows the news index as a ListView of section headings and article rows. Each onResume builds a
 * new watchdog timer. It then either repopulates from cachedList, the XML kept from the last
 * successful load, or starts NewsService and waits for its reply in myHandler, and finally applies
 * the header layout. Cached or fresh XML goes through newsListPopulate to populate, which flattens
 * sections and items into a list of maps for NewsListAdapter. Tapping an article row passes its id
 * and type to showNewsDetail; if no reply comes within 30 seconds, the timer task stops the
 * service and shows an error dialog.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.DecodingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NewsListActivity extends BaseActivity {


	private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();
    private ListView mList;
   	Timer timer;
	TimerTask timerTask;
	
	 

	/**
	 * Holds the raw XML of the last list that parsed; the empty string means nothing is cached
	 * yet, and startNewsService uses that to decide whether to call the service.
	 */
	public String cachedList = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_list);

	}
    
	@Override
	public void onResume() {

		super.onResume();
		// setupTimer must come first because startNewsService either schedules or cancels the
		// timer and task it creates.
		setupTimer();
		startNewsService();
		setLayout();

		

	}
	
	/**
	 * Parse the xml and populate the list
	 */
	public void populate(String newsList) throws DocumentException{
		

		Document NewsXML = DocumentHelper.parseText(newsList);
        
		// The list is flat: for each section a heading map with its name attribute, followed by
		// one map per item with its child elements plus a "type" entry. Example: section A with
		// two items and section B with one give index 0 heading A, 1 and 2 A's items with type
		// "1", 3 heading B, 4 B's item with type "2".
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
     
        HashMap<String, String> item = new HashMap<String, String>();

        Element root = NewsXML.getRootElement();
        // counter always equals the list size, so add(counter, item) appends at the end.
        int counter = 0;
        // Items of the first section get type "1"; type becomes "2" after that section and stays
        // "2" for every later one.
        String type = "1";
        
        Iterator<?> s = root.elementIterator("section");
    
        while (s.hasNext()) {
        	Element newsSection = (Element) s.next();
        	item.put("heading", newsSection.attributeValue("name"));
        	list.add(counter,item);
        	counter++;
        	// A new map is needed after each add because the list keeps a reference to the one
        	// just added.
        	item = new HashMap<String, String>();
               	
        	Iterator<?> i = newsSection.elementIterator("item");
        	        
	        while (i.hasNext()) {
	        
	        	Element newsItem = (Element) i.next();
	        	Iterator<?> c = newsItem.elementIterator();
	        	while(c.hasNext()) {
	        		Element tmp = (Element) c.next();    		
	        		// Child elements with the same name overwrite each other within one item's
	        		// map.
	        		item.put(tmp.getName(), tmp.getText());

	        	 }
	        	item.put("type", type);
	        	list.add(counter,item);
	        	counter++;
	        	item = new HashMap<String, String>();
           }
	        type = "2";
        }
     
		NewsListAdapter myAdaptor = new NewsListAdapter(list);
		// The adapter's private context field is set directly, which the inner class allows; its
		// row builders need it to get the inflater.
		myAdaptor.context = this;
		mList = (ListView)findViewById(R.id.myList);
		// The adapter is attached only when the current layout contains a myList view.
		if(mList != null) {
			mList.setAdapter(myAdaptor);
		}
		
		// update the cache
		cachedList = newsList;
		
	}
	
	/**
	 * Method to update the layout depending on the commercial status
	 */
	public void setLayout(){
		
		TextView textNewsDetailName = (TextView)findViewById(R.id.textNewsDetailName);
		textNewsDetailName.setText("NEWS");
		textNewsDetailName.setTextSize(22);
        // commercial decisions
    	if(!SkApplication.isCommercial || SkApplication.type == 3){
	    	LinearLayout header = (LinearLayout)findViewById(R.id.layoutMovieHeading);
	    	header.setBackgroundResource(R.drawable.n_bkg_topbar1);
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
				// Runs on the Timer thread 30 seconds after scheduling unless myHandler cancelled
				// it; prepare and loop give that thread a message loop for the dialog.
				Looper.prepare();

				stopService(intent);
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(NewsListActivity.this);
				builder.setMessage("The news is currently unavailable")
						.setCancelable(false)
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// OK cancels the dialog through the alertDialog field and
										// returns to showMovieList.
										alertDialog.cancel();
										showMovieList();
									}
								});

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

    /**
     * Start the service to get the news list
     */
    public void startNewsService() {
    	
    	// A non-empty cache skips the service: the timer, never scheduled on this path, is
    	// cancelled, and the cached XML is parsed again, with parse errors ignored.
    	if(!cachedList.equals("")){
    		timer.cancel();
    		try {
				newsListPopulate(cachedList);
			} catch (DocumentException e) {
				
			}
    	}else{
    		// The 30-second timeout is armed before the loading dialog and the request, and the
    		// intent is kept in the field so the timer task can stop this service.
    		timer.schedule(timerTask, 30000L);
    		progressDialog = SkApplication.showLoadingDialogMessage(this,"Loading news...");
    		progressDialog.setCancelable(false);
    		intent = new Intent(this, NewsService.class);
			// set the messenger
			Messenger messenger = new Messenger(myHandler);
			// The service replies through this Messenger, so its reply is handled by myHandler.
			intent.putExtra("MESSENGER", messenger);
			// start the service
			startService(intent);
			
    	}
    	
	}
    
   /**
    * Handler to run a messenger object which will process the incoming message
    * from the service. It will display the list data or provide feed back why it can't.
    * The layout will be changed from here.
    */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
        	
        	// Cancelling first discards the timeout task, so the error dialog cannot follow a
        	// reply.
        	timer.cancel();
	  
    		if(progressDialog!=null && progressDialog.isShowing()){
    			try{
    				progressDialog.dismiss();
    			}catch(Exception e){
    				//do nothing
    			}
    		}
            
           	String newsList = message.getData().getString("newsList");   
        	
           	// A reply that fails to parse is ignored; the progress dialog is already gone and the
           	// list keeps whatever it showed before.
           	try {
				newsListPopulate(newsList);
			} catch (DocumentException e) {
			}
        	 
        	
        }
        
    };
    
    
    /**
     * Both the cache path and the service reply go through this method to populate.
     */
    public void newsListPopulate(String newsList) throws DocumentException{
    		
    	populate(newsList);
    	
    }

    /**
	 * Class to represent the adaptor associated with the list view
	 */
	public class NewsListAdapter extends BaseAdapter {

		private ArrayList<HashMap<String,String>> mData = new ArrayList<HashMap<String,String>>();
		private Context context;

		public NewsListAdapter(ArrayList<HashMap<String,String>> data) {
			mData = data;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are told apart by content: a map with a "name" key becomes an article row and
			// any other map a heading row, so an item without a name child is drawn as a heading.
			HashMap<String, String> item = mData.get(position);

			if(item.containsKey("name")){
				return rowItem(item,parent);
			}else{
				return rowHeading(item,parent);
			}		
			
		}
		
		
		public View rowHeading(HashMap<String,String> item, ViewGroup parent){
					
			// Heading and article rows share the news_list_item layout; headings set its name text
			// to size 18 and, under the non-commercial or type 3 condition, turn it green and
			// change the arrow icon and background.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.news_list_item, parent,false);
			TextView textView = (TextView) rowView.findViewById(R.id.textNewsName);
			textView.setTextSize(18);
			textView.setText(item.get("heading"));
			textView.setTextAppearance(context,R.style.MediumBlue);

			if(SkApplication.type == 3 || !SkApplication.isCommercial){
	        	textView.setTextAppearance(context,R.style.MediumGreen);
	        	
	        	// update list icon
	        	ImageView link = (ImageView)rowView.findViewById(R.id.btnNewsRow);
	        	link.setImageResource(R.drawable.n_arrow_news_article);
	        	
	         // background
	         LinearLayout list_item = (LinearLayout)rowView.findViewById(R.id.newsListItem);
	         if(list_item != null) {
				list_item.setBackgroundResource(R.drawable.n_list_item_hover);
	        	}


	        }
			
			return rowView;
		}
		
		
		public View rowItem(HashMap<String,String> item,ViewGroup parent){
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.news_list_item, parent,false);

			TextView textView = (TextView) rowView.findViewById(R.id.textNewsName);
			textView.setText(item.get("name"));
			
			textView = (TextView) rowView.findViewById(R.id.textNewsId);
			// The id and type are written into the row's own text views so the click listener can
			// read them back from the clicked view.
			textView.setText(item.get("id"));
			
			textView = (TextView) rowView.findViewById(R.id.textNewsType);
			textView.setText(item.get("type"));
			// commercial decision
			if(SkApplication.type == 3 || !SkApplication.isCommercial){
		         // background
		         LinearLayout list_item = (LinearLayout)rowView.findViewById(R.id.newsListItem);
		         if(list_item != null) {
					list_item.setBackgroundResource(R.drawable.n_list_item_hover);
		        	}
			}

			
			ImageView imageView = (ImageView)rowView.findViewById(R.id.btnNewsRow);
				
			// The row image shows the article picture when there is an "image" entry; otherwise
			// the view is set to GONE and takes no space.
			if(item.containsKey("image")){
				
				DisplayImageOptions options = new DisplayImageOptions.Builder()
	            .showStubImage(R.drawable.news_placeholder_list) 
	            .cacheInMemory()
	            .cacheOnDisc()
	            .decodingType(DecodingType.MEMORY_SAVING)
	            .build();
					
					SkApplication.imageLoader.displayImage(item.get("image"),imageView,options);

	        }else{
	        	imageView.setVisibility(View.GONE);
	        }
			
			
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
			        TextView textNewsId = (TextView)v.findViewById(R.id.textNewsId);
			        TextView textNewsType = (TextView)v.findViewById(R.id.textNewsType);
			        
			    	
					// The clicked row's id and type, "1" or "2" as set in populate, are passed to
					// showNewsDetail as strings.
					showNewsDetail(textNewsId.getText().toString(),textNewsType.getText().toString());
				}
			});
			
			

			return rowView;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);

		}

		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}
	}
	
}
