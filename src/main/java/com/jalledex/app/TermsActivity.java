/*
 * Loads the terms and conditions page into a WebView behind a loading dialog that cannot be
 * cancelled, and watches for a load that fails or takes too long. Each page start launches a
 * watchdog thread that waits 30 seconds and then, on the UI thread, stops a load that has not
 * finished. onPageFinished closes the loading dialog and shows the page, or hides it when an error
 * was flagged. A reported error shows a dialog whose Ok button goes to the movie list. alertDialog
 * and progressDialog are inherited fields.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class TermsActivity extends BaseActivity
{
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	WebView mWebView;
	
	Timer timer;
	TimerTask timerTask;
	
	boolean loaded = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	
        // The page is rebuilt and reloaded on every resume, not only on first create.
        initWebview();
    }
	
	public void initWebview()
	{
		if (alertDialog != null)
			alertDialog.cancel();
		
	    // loading the web-view
		mWebView = (WebView) findViewById(R.id.webview);
		
        // watch page loads for errors and a load timeout
        mWebView.setWebViewClient(new WebViewClient()
        {
        	// Shared by the callbacks below: error marks a failed or timed-out load, and timeout
        	// stays true until a page finishes.
        	Boolean error = false;
        	boolean timeout = true;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                Thread t = new Thread(new Runnable() {
	    			 
	    			   @Override 
	    			   public void run() 
	    			   { 
	    				     // The watchdog thread only waits and then ends; the check and the stop
	    				     // run on the UI thread.
	    				     try 
	    				     {
	    				         Thread.sleep(30000);
	    				     } 
	    				     catch (InterruptedException e) 
	    				     {
	    				     }
	    				     
	    				     runOnUiThread(new Runnable() {
	    				    	 @Override
	    				    	 public void run()
	    				    	 {
	    				    		 // A page that finished within 30 seconds has cleared timeout,
	    				    		 // so nothing happens; otherwise the load is stopped and
	    				    		 // flagged as an error.
	    				    		 if (timeout) 
	    				    		 {
	    				    			 error = true;
	    				    			 mWebView.stopLoading();
	    				    		 }
	    				    	 }
	    				     });
	    			   } 
	    		  });

                t.start(); 
            }
            
            @Override
            public void onPageFinished(WebView view, String url)
            {
    			if (progressDialog != null)
    				progressDialog.cancel();
                
                // Clearing this stops any watchdog that is still sleeping from acting later.
                timeout = false;
                
                if (error == true)
                { 
                	// The flag is reset before the error is shown, so the next load starts clean.
                	error = false;
                	
			        // inform the user of the error
	            	showError("Failed to load the terms and conditions.");

                    // not visible
     	        	mWebView.setVisibility(View.INVISIBLE);
                }
                else
                {
	            	// make visible again!
	                mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {

		        // inform the user of the error
            	showError("Failed to load the terms and conditions.");
                
                error = true;

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        
        final WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebView.setPadding(0, 0, 0, 0);
        // A scale of 0 leaves the WebView's default zoom in place.
        mWebView.setInitialScale(0);
        mWebView.setHapticFeedbackEnabled(true);
        
        final String url = "http://www.terms.example/html/termsandconditions.php";

        // Not cancelable; it is closed only in onPageFinished, which also runs after a stopped or
        // failed load. One left by an earlier load (a resume while loading) is closed first.
        if (progressDialog != null)
        	progressDialog.cancel();
        progressDialog = SkApplication.showLoadingDialogMessage(this, "Loading terms and conditions...");
        progressDialog.setCancelable(false);

        // A transparent background lets the layout show through while the page loads.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.loadUrl(url);
	}

    public void showError(String text) 
    {
    	// Any earlier dialog is cancelled so repeated errors never stack dialogs.
    	if (alertDialog != null)
    		alertDialog.cancel();
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
               .setCancelable(false)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener()
               {
            	   @Override
                   public void onClick(final DialogInterface dialog, final int id)
                   {
            		   // Ok leaves the terms screen for the movie list, so the user is not left on
            		   // a blank page.
            		   showMovieList();
                   }
               });
        alertDialog = builder.create();
        alertDialog.show();            
    }
}
