/*
 * Shows the bundled guide: onCreate builds a WebView in code, makes it the whole content view, and
 * loads the guide page from the app's assets.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The guide: shows the page shipped in assets.
 */
public class webView extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView guida = new WebView(this);
        setContentView(guida);
        guida.loadUrl("file:///android_asset/guide.html");
    }
}
