/*
 * Shows the news index inside a fragment with the same flattened heading-and-item list as
 * NewsListActivity, but loads it through NewsTask rather than a service and timer. Each onResume
 * starts a new NewsTask with this fragment as its listener. onTaskComplete parses the returned
 * XML, builds the list of maps and attaches a fresh NewsListAdapter to the myList view. A result
 * that does not parse goes to onTaskCancelled, which shows a failure toast and calls
 * SkApplication.killOverlays. Tapping an article row calls showNewsDetail on the host activity, so
 * that activity must be a BaseActivity.
 */
package com.jalledex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalledex.app.tasks.AsyncTaskCompleteListener;
import com.jalledex.app.tasks.NewsTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.DecodingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NewsListFragment extends Fragment implements AsyncTaskCompleteListener<String> {

	private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();
    private ListView mList;
    NewsListAdapter myAdaptor;
	public String cachedList = "";
    Intent intent;
    BaseActivity activity;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.sidebar_news_land,container, false);
		// The host is cast to BaseActivity here and again in onResume; onTaskCancelled uses this
		// field for the toast and for killOverlays.
		activity = (BaseActivity)getActivity();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		activity = (BaseActivity)getActivity();
		// A new task is created on every resume, so the list is reloaded each time the fragment
		// returns; this fragment is passed as its completion listener.
		NewsTask newsTask = new NewsTask(activity, null, null, this);
		newsTask.execute();       

	}
    
	
	/**
	 * Method to update the contents of the list
	 */
	public void refreshList(){
		// Until onTaskComplete has built an adapter, myAdaptor is null; the exception this call
		// then raises is caught, so refreshList does nothing.
		try{
				myAdaptor.notifyDataSetChanged();
		}catch(Exception e){
			
		}

	}
    
	@Override
	public void onTaskComplete(String newsList) {
		
		Document NewsXML;
		try {
			NewsXML = DocumentHelper.parseText(newsList);
		} catch (Exception e) {
			onTaskCancelled(newsList);
			return;
		}
		  		
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
	     
        // As in the activity, each section adds a heading map and then one map per item: a section
        // with two items followed by one with a single item gives heading, item "1", item "1",
        // heading, item "2".
        HashMap<String, String> item = new HashMap<String, String>();

        Element root = NewsXML.getRootElement();
        int counter = 0;
        String type = "1";
        
        Iterator<?> s = root.elementIterator("section");
    
        while (s.hasNext()) {
        	Element newsSection = (Element) s.next();
        	item.put("heading", newsSection.attributeValue("name"));
        	// counter always equals the list size, so add(counter, item) appends; a new map
        	// follows each add because the list keeps the old reference.
        	list.add(counter,item);
        	counter++;
        	item = new HashMap<String, String>();
               	
        	Iterator<?> i = newsSection.elementIterator("item");
        	        
	        while (i.hasNext()) {
	        
	        	Element newsItem = (Element) i.next();
	        	Iterator<?> c = newsItem.elementIterator();
	        	while(c.hasNext()) {
	        		Element tmp = (Element) c.next();    		
	        		item.put(tmp.getName(), tmp.getText());

	        	 }
	        	item.put("type", type);
	        	list.add(counter,item);
	        	counter++;
	        	item = new HashMap<String, String>();
           }
	        // Only the first section's items get type "1"; every later section's items get "2".
	        type = "2";
        }
     
		myAdaptor = new NewsListAdapter(list);
		// The adapter's context is the host activity; its row builders use it to get the inflater,
		// and the click listener casts it to BaseActivity.
		myAdaptor.context = getActivity();
		// getView returns the view inflated in onCreateView; the adapter is attached only if that
		// view contains myList.
		mList = (ListView)getView().findViewById(R.id.myList);
		if(mList != null) {
			mList.setAdapter(myAdaptor);
		}
		
		// update the cache
		cachedList = newsList;
		
	}
	
	@Override
	public void onTaskCancelled(String result) {
		Toast.makeText(activity, getString(R.string.news_load_fail),Toast.LENGTH_LONG).show();
		SkApplication.killOverlays(activity);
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
			
			HashMap<String, String> item = mData.get(position);

			// A map with a "name" key becomes an article row; heading maps, and items without a
			// name child, become heading rows.
			if(item.containsKey("name")){
				return rowItem(item,parent);
			}else{
				return rowHeading(item,parent);
			}		
			
		}
		
		
		public View rowHeading(HashMap<String,String> item, ViewGroup parent){
					
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.news_list_item, parent,false);
			TextView textView = (TextView) rowView.findViewById(R.id.textNewsName);
			textView.setTextSize(18);
			textView.setText(item.get("heading"));
			textView.setTextAppearance(context,R.style.MediumBlue);
			
			// Non-commercial builds, or SkApplication.type 3, make headings green and change their
			// arrow icon and background.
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
			// The id and type are stored in the row's text views so the click listener can read
			// them back from the clicked view.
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
				
			// With an "image" entry the loader shows a placeholder and then the cached picture;
			// without one the view is set to GONE.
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
					
			        // The clicked row's id and type are passed as strings to the host activity's
			        // showNewsDetail.
			        TextView textNewsId = (TextView)v.findViewById(R.id.textNewsId);
			        TextView textNewsType = (TextView)v.findViewById(R.id.textNewsType);
			        
			    	
					((BaseActivity)context).showNewsDetail(textNewsId.getText().toString(),textNewsType.getText().toString());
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
