package pt.aldalor.Blue2015.news;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.aldalor.Blue2015.R;

/**
 * Shows the page of the URL extra.
 */
public class NewWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_web_view);
		WebView webView = (WebView) findViewById(R.id.new_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links and redirects stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getExtras().getString("URL"));
	}
}
