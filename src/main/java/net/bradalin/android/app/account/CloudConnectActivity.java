/*
 * Opens a full-screen WebView on the server's connect page for an external cloud and watches where
 * it navigates. start passes a relative connect path and a display name; onCreate prefixes the
 * server address, clears cookies, installs the navigation client and loads the page once a task
 * has built the Authorization header. When navigation reaches the server's "/auth?" URL,
 * ConnectCloudTask replays it through finishConnection with the token and the WebView's cookies.
 * Every outcome ends in a toast and finish(), and authentication failures also request
 * re-authentication.
 */
package net.bradalin.android.app.account;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.WebViewUtils;
import net.bradalin.app.R;

public class CloudConnectActivity extends BradalinActivity<BradalinApp> {
	
	private static final String TAG = CloudConnectActivity.class.getName();
	/**
	 * Both extra keys are prefixed with the class name held in TAG.
	 */
	public static final String ARG_URL = TAG + ".ARG_URL";
	public static final String ARG_CLOUD_NAME = TAG + ".ARG_CLOUD_NAME";
	
	protected String connectUrl;
	protected String cloudName;
	protected WebView webview;
	
	/**
	 * Runs finishConnection on the intercepted callback URL. A true result toasts success and
	 * false toasts failure, both naming cloudName. An exception is logged, and an UNAUTHORIZED
	 * cause triggers re-authentication instead of the failure toast. Every branch then finishes
	 * the activity.
	 */
	protected class ConnectCloudTask extends BradalinTask<String, Boolean> {

		public ConnectCloudTask() {
			super(CloudConnectActivity.this);
		}
		
		@Override
		protected Boolean doWork(String... params) throws Exception {
			return finishConnection(params[0]);
		}
		
		@Override
		protected void onSuccess(Boolean result) {
			if (result) {
				app().toast(
					CloudConnectActivity.this, 
					getResources().getString(R.string.external_cloud_connect_ok, cloudName));
			} else {
				app().toast(
					CloudConnectActivity.this, 
					getResources().getString(R.string.external_cloud_connect_fail, cloudName));					
			}
			finish();
		}
		
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Connecting external cloud failed.", err);
			if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
				app().toast(
					CloudConnectActivity.this,
					getResources().getString(R.string.error_authentication_failed));
				app().authRequestAsync(CloudConnectActivity.this);
			} else {
				app().toast(
					CloudConnectActivity.this, 
					getResources().getString(R.string.external_cloud_connect_fail, cloudName));					
			}
			finish();
		}
	}
	
	/**
	 * Replays the callback URL with the bearer token and the cookies the WebView holds for the
	 * server, so the request carries the browser session. Redirects are not followed, so a 3xx
	 * reply itself counts as success: 302/100 is 3 and gives true, while 404/100 is 4 and gives
	 * false. The finally block disconnects even when getResponseCode throws, and that exception
	 * propagates to the task's onError.
	 */
	protected boolean finishConnection(String url) throws Exception{
		HttpsURLConnection cnx = null;
		try {
			cnx = (HttpsURLConnection) new URL(url).openConnection();
			cnx.setInstanceFollowRedirects(false);
			cnx.setRequestProperty("Authorization", "Bearer " + app().getAccessToken());
			cnx.setUseCaches(false);
			String cookies = CookieManager.getInstance().getCookie(app().getServer());
			cnx.setRequestProperty("Cookie", cookies);
			int code = cnx.getResponseCode();
			if (code/100 == 2 || code/100 == 3) {
				return true;
			} else {
				return false;
			}
		} finally {
			if (cnx != null) {
				cnx.disconnect();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		// ARG_URL holds a server-relative path, so start(ctx, name, "x") yields getServer() +
		// "/places/x/connect".
		connectUrl = app().getServer() + i.getStringExtra(ARG_URL);
		cloudName = i.getStringExtra(ARG_CLOUD_NAME);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webview = new WebView(this);
		
		// Cookies are cleared before the flow starts, so the cookies finishConnection later reads
		// for the server come from this session's pages.
		CookieManager.getInstance().removeAllCookie();
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		
		WebViewUtils.fixUserAgent(webview);
		
		webview.setWebViewClient(new WebViewClient() {
		    // Only the first navigation that leaves the server is loaded explicitly through
		    // loadUrl; later outbound URLs fall through to the else branch.
		    boolean isFirstOutboundRequest = true;
		    
			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			    Log.w(TAG, "Cloud Connect SSL error: "+error.getPrimaryError());
			    // cancel() aborts the load on any certificate error instead of proceeding.
			    handler.cancel();
			}
			
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				Log.w(TAG, "Cloud Connect error: "+errorCode+", "+description+", "+failingUrl);
				
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (errorCode == 401) {
					app().toast(
						CloudConnectActivity.this,
						getResources().getString(R.string.error_authentication_failed));
					app().authRequestAsync(CloudConnectActivity.this);
				} else {
					app().toast(
						CloudConnectActivity.this, 
						getResources().getString(R.string.external_cloud_connect_fail, cloudName));
				}
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rv;
				// Returning true stops the WebView's own handling, so the first external URL is
				// reloaded via loadUrl instead. A URL under the server containing "/auth?" marks
				// the end of the web flow: it is never displayed and goes to ConnectCloudTask.
				// Every other URL returns false and loads normally.
				if (isFirstOutboundRequest && !url.startsWith(app().getServer())) {
				    // really try to load URL
				    isFirstOutboundRequest = false;
				    webview.loadUrl(url);
				    rv = true;
				} else {
				    boolean connect = url.indexOf("/auth?") != -1 && url.startsWith(app().getServer() + "/");
				    if (connect) {
		                tasks().add(new ConnectCloudTask()).execute(url);
		                rv = true;
				    } else {
				        rv = false;
				    }
				}
				return rv;
			}
			
		});
		
		setContentView(webview);
		
		// The header is built inside a task, so a failing getAccessToken reaches onError. That
		// branch finishes the activity, requesting re-authentication on UNAUTHORIZED, instead of
		// loading the page without a token.
		new BradalinTask<Void, Map<String, String>>(this) {

			@Override
			protected Map<String, String> doWork(Void... params) throws Exception {
				Map<String, String> auth = new HashMap<String, String>();
				auth.put("Authorization", "Bearer " + app().getAccessToken());
				return auth;				
			}
			
			@Override
			protected void onSuccess(Map<String, String> result) {
                webview.loadUrl(connectUrl, result);				
			}
			
			@Override
			protected void onError(Exception err) {
				if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
					app().toast(
						CloudConnectActivity.this,
						getResources().getString(R.string.error_authentication_failed));
					app().authRequestAsync(CloudConnectActivity.this);
				}
				finish();
			}
			
		}.execute();
	}
	
	public static void start(Context ctx, String cloudName, String origin) {
		Intent i = new Intent(ctx, CloudConnectActivity.class);
		i.putExtra(ARG_CLOUD_NAME, cloudName);
		i.putExtra(ARG_URL, "/places/" + origin + "/connect");
		ctx.startActivity(i);
	}
}
