package com.velnoto.staff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void loadsDefaultServer() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = a.getBridge().getWebView();
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("UA " + wv.getSettings().getUserAgentString());
    }
}
