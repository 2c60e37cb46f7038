package com.ixnoto.widgets.core.twitter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AuthWebViewClient extends WebViewClient
{
	final TwitterLoginDialog	dialog;

	AuthWebViewClient(final TwitterLoginDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		// Get the title of the page and use it for the dialog title
		String pageTitle = dialog.webView.getTitle();
		if (pageTitle != null && pageTitle.length() > 0)
			dialog.titleView.setText(pageTitle);
		// Try to expand the web view to fit the layout
		ViewGroup contentView = (ViewGroup) dialog.findViewById(android.R.id.content);
		if (contentView != null)
		{
			ViewGroup.LayoutParams webViewLayoutParams = dialog.webView.getLayoutParams();
			// For example, content 800 px tall with a 60 px title gives a web view 740 px tall.
			webViewLayoutParams.height = contentView.getHeight() - dialog.titleView.getHeight();
			webViewLayoutParams.width = contentView.getWidth();
			dialog.webView.setLayoutParams(webViewLayoutParams);
			dialog.webView.postInvalidate();
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlString)
	{
		boolean shouldOverride = false;
		if (urlString.startsWith("rdr://twitter"))
		{
			Intent callbackIntent = new Intent(Intent.ACTION_VIEW);
			callbackIntent.setData(Uri.parse(urlString));
			try
			{
				// An IllegalArgumentException from dismiss is ignored so the callback Intent is
				// still started.
				dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{}
			dialog.getContext().startActivity(callbackIntent);
			// Returning true stops the web view from trying to load the callback URL itself.
			shouldOverride = true;
		}
		else
			shouldOverride = super.shouldOverrideUrlLoading(view, urlString);
		return shouldOverride;
	}
}
