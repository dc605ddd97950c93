/*
 * Shows the policy page at MainConstants.POLICY_URL in a WebView, titled with the app name plus a
 * version suffix. Link taps go through WebViewClient: a URL containing both fixed substrings
 * returns true, so the WebView does not load it, and any other URL loads inside the view.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.talnotia.R;
import org.talnotia.constants.MainConstants;

public class PolicyDialog extends MainDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=new AlertDialog.Builder(getContext());
		if (getDialogParams()!=null) {
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		// Replaces the params' title; it is applied by setTitle only after createView has stored
		// the title view.
		String title=getString(R.string.app_name)+" v6.2.2";

		View view=createView(R.layout.dialog_policy, R.string.ok, R.string.cancel, R.drawable.ic_dialog_notify);
		WebView webView=view.findViewById(R.id.webView);
		webView.loadUrl(MainConstants.POLICY_URL);
		webView.setWebViewClient(new WebViewClient());
		setTitle(title);
		return view;
	}

	private static class WebViewClient extends android.webkit.WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url=request.getUrl().toString();
			// Returning true stops the WebView from loading this URL itself, and nothing else here
			// opens it.
			return url!=null && url.contains("privacy.taxiservice.example") && url.contains("privacy-policy");
		}
	}
}
