/*
 * Starts WebViewActivity with different intents and reads from Robolectric's shadow what its
 * WebView was asked to load.
 */
package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebViewActivityTest extends AppTestBase {

    /**
     * Returns null when the activity finished itself during its first step. Otherwise it keeps the
     * shadow and finishes the activity, so each call starts a new one.
     */
    private ShadowWebView open(Intent intent) {
        phone.app().startActivity(intent.setClass(phone.app(), WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.step();
        if (phone.current() == null) {
            return null;
        }
        ShadowWebView webView = shadowOf((WebView) phone.current().findViewById(R.id.webView));
        phone.current().finish();
        phone.step();
        return webView;
    }

    @Test
    public void rendersMarkupOrLoadsAnAddressAndClosesWithoutOne() {
        String markup = "<p>100% #1</p>";
        ShadowWebView.LoadData page = open(new Intent().putExtra("url", markup).putExtra("html", true)).getLastLoadData();
        // The markup is passed base64 encoded, so characters such as % and # arrive exactly as
        // written.
        assertEquals(markup, new String(Base64.decode(page.data, Base64.DEFAULT)));
        assertEquals("base64", page.encoding);

        // An http address is loaded over https.
        assertEquals("https://example.com/help",
                open(new Intent().putExtra("url", "http://example.com/help")).getLastLoadedUrl());
        // A PDF address is also moved to https and opened through the Google Docs viewer.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://example.com/manual.pdf",
                open(new Intent().putExtra("url", "http://example.com/manual.pdf")).getLastLoadedUrl());

        // Without a url extra, the activity closes itself.
        assertNull(open(new Intent()));
    }
}
