/*
 * A WebChromeClient that writes each page console message to the log at info level under the
 * LanlaNoSDK tag. It then returns the result of the default handling.
 */
package com.lanlano.ad.browser;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class RichMediaWebChromeClient extends WebChromeClient {

	private RichMediaBridge mBridge;
		
	public RichMediaWebChromeClient(RichMediaBridge bridge)
	{ mBridge = bridge; }
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		Log.i("LanlaNoSDK",consoleMessage.message());
		return super.onConsoleMessage(consoleMessage);
	}
}
