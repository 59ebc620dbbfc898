/*
 * Shows the about screen: loads the bundled EULA page into the web view, writes a version line
 * built from package info, the install id and the session's account id, and adds a Market license
 * line once the license checker has a result. The feedback button handler opens FeedbackAct.
 */
package net.alromex.android.help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import access.AccessChecker;
import access.UserSession;

import net.alromex.android.AlroMex;
import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;

public class AboutAct extends BaseActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlroMex.initActivity(this);
		setContentView(R.layout.about_screen);
		getWebView().loadUrl("file:///android_asset/eula.html");
		String ver="Version: ";
		// If the package lookup fails, the label keeps only the "Version: " prefix.
		try {
			PackageInfo pkgInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			int vc=pkgInfo.versionCode;
			String v=pkgInfo.versionName;
			String uid=AlroMex.getInstallId();
			UserSession s=AlroMex.getDataStore();
			// Produces e.g. "Version: 2.1 (42) id=<first ten chars of install id> / <accountId>";
			// the install id must be at least ten characters long for the substring call.
			ver+=(v+" ("+vc+") id=")+uid.substring(0, 10)+" / "+s.accountId;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView)findViewById(R.id.about_hactar_info_text)).setText(ver);
		Boolean marketLicenseOk = AccessChecker.getInstance(this).getLicenseStatus();
		// A null status means no license result is available yet, so the license text view is left
		// as laid out.
		if(marketLicenseOk!=null) {
			TextView licenseTextView=(TextView)findViewById(R.id.about_hactar_license_text);
			licenseTextView.setText(marketLicenseOk ? "Android Market license ok." : "No Market license.");
		}
	}

    public void sendFeedback(View v) {
		startActivity(new Intent(this,FeedbackAct.class));
	}
    
    protected WebView getWebView() {
    	return (WebView)findViewById(R.id.webview);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
}
