/*
 * Wraps one Apache HttpClient with fixed timeouts for the app's GET and form POST requests. A
 * single HTTP context carries the application-wide cookie store, so cookies persist across calls.
 * getUrl retries executeHttpGet, which also copies the session cookie's value into
 * SkApplication.profileSessionId after each GET. The ToString variants read a whole response into
 * one string.
 */
package com.jalledex.app.feeds;

import com.jalledex.app.SkApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MyHttpGet {
  private final String TAG = this.getClass().getSimpleName();

  private static final boolean DEBUG = false;

  HttpContext localContext;

  DefaultHttpClient client;

  public MyHttpGet() {
    localContext = new BasicHttpContext();

    // Create and initialize HTTP parameters
    HttpParams params = new BasicHttpParams();
    // Connection setup gives up after 9 seconds; a read gives up after 60 seconds without data.
    int connectionTimeout = 9000;
    HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
    int socketTimeout = 60000;
    HttpConnectionParams.setSoTimeout(params, socketTimeout);

    client = new DefaultHttpClient(params);
  }

  /**
   * Synchronized, so calls on one instance use the client and context one at a time. Attempts stop
   * at three: on counter 1 and 2 the failure is logged and retried, and on the third it is
   * rethrown, so a fourth pass never runs.
   */
  public synchronized InputStream getUrl(String url) throws Exception {
    InputStream inputStream = null;
    int counter = 0;
    int retries = 3;
    while (counter <= retries) {
      counter++;
      try {
        inputStream = executeHttpGet(url);
        return inputStream;
      } catch (Exception e) {
        if (counter < retries) {
          System.out.println(e.getMessage());
        } else {
          System.out.println("could not succeed with retry...");
          throw e;
        }
      }
    }
    return null;
  }

  public InputStream executeHttpGet(String url) throws Exception {
    HttpGet request = new HttpGet();
    request.setURI(new URI(url));
    // GT-I9300 = Galaxy S3
    String userAgent = "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    request.setHeader("user-agent", userAgent);
    // Attaching the shared store before each request means cookies set by earlier responses are
    // sent and new ones are kept.
    localContext.setAttribute("http.cookie-store", SkApplication.cookieStore);
    HttpResponse response = client.execute(request, localContext);
    // Remember the session id from the session cookie.
    List<Cookie> cookies = SkApplication.cookieStore.getCookies();
    // If several cookies carry the session name, the last one in the store's list wins.
    for (int i = 0; i < cookies.size(); i++) {
      if (cookies.get(i).getName().equals(SkApplication.SESSION_COOKIE_NAME)) {
        SkApplication.profileSessionId = cookies.get(i).getValue();
      }
    }
    // The body is read whole, which frees the client's one connection for the next request.
    return new BufferedHttpEntity(response.getEntity()).getContent();
  }

  /**
   * readLine drops line breaks, so a multi-line body comes back joined into one line; any failure,
   * including all three attempts failing, returns null.
   */
  public String getUrlToString(String url) {
    String output = null;
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(getUrl(url)));
      StringBuilder total = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        total.append(line);
      }
      output = total.toString();
    } catch (Exception e) {
    }
    return output;
  }

  /**
   * Sends the pairs as a URL-encoded form body with the shared cookies; unlike the GET path it
   * sets no user agent and does not update the session id.
   */
  public InputStream postUrl(String url, List<NameValuePair> nameValuePairs)
      throws Exception {
    HttpPost request = new HttpPost();
    request.setURI(new URI(url));

    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
    request.setEntity(entity);

    localContext.setAttribute("http.cookie-store", SkApplication.cookieStore);
    HttpResponse response = client.execute(request, localContext);
    return new BufferedHttpEntity(response.getEntity()).getContent();
  }

  public String postUrlToString(String url, List<NameValuePair> nameValuePairs) {
    String output = null;
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(postUrl(url,
          nameValuePairs)));
      StringBuilder total = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        total.append(line);
      }
      output = total.toString();
    } catch (Exception e) {
    }
    return output;
  }
}
