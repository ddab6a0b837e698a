/*
 * Shows the bundled help.html asset in a WebView, and the action bar's up arrow closes the screen.
 */
package com.garberia.speakingtimer;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class HelpActivity extends SherlockActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.help_webview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/help.html");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
		  case android.R.id.home:
			finish();
			break;

		default:
			// Other items go to the superclass, whose result is returned. Home is reported as
			// handled.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
