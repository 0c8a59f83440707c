/*
 * Plays a media item's player page in a WebView: onCreateView configures the WebView with
 * JavaScript, DOM storage and no caching and attaches progress clients, then onViewCreated loads
 * the player URL of the MediaItem passed under the argument key item. Links to the addthis,
 * Twitter and Facebook hosts are handed to DefaultBrowserActivity while others stay in the
 * WebView. Fragment pause and resume are forwarded to the WebView's own onPause and onResume by
 * reflection, and clearPage blanks the page from outside.
 */
package com.alvetix.dukiplayer.local;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvetix.dukiplayer.DefaultBrowserActivity;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.model.MediaItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebPlayerFragment extends Fragment {


    private WebView webView;
    private View rootView;
    private ProgressBar progressBar;
    private TextView loadingText;
    private Handler handler = null;
    private Runnable runnable = null;

    public WebPlayerFragment() {}

    /**
     * Shows the progress bar from construction until a page finishes loading, and decides where
     * each navigation goes.
     */
    public class ProgressWebViewClient extends WebViewClient {
        private ProgressBar progressBar;

        public ProgressWebViewClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On Android N and later the request form is delegated to the URL form, so both paths
            // share one routing rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            //open addthis links in the browser activity
            if (url.contains("http://api.addthis.com") || url.contains("https://api.addthis.com")) {
                Intent browserIntent = new Intent(getActivity(), DefaultBrowserActivity.class);
                browserIntent.putExtra("url", url);
                startActivity(browserIntent);
            }
            else if (url.contains("http://twitter.com") || url.contains("https://twitter.com") ) {
                Intent browserIntent = new Intent(getActivity(), DefaultBrowserActivity.class);
                browserIntent.putExtra("url", url);
                startActivity(browserIntent);
            }
            else if (url.contains("http://facebook.com") || url.contains("https://facebook.com") ) {
                Intent browserIntent = new Intent(getActivity(), DefaultBrowserActivity.class);
                browserIntent.putExtra("url", url);
                startActivity(browserIntent);
            }
            else {
                // Other URLs load in this same WebView.
                view.loadUrl(url);
            }
            // true in every case, so the WebView never performs the original navigation itself;
            // the else branch loads it explicitly.
            return true;
        }


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    private Activity activity = null;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_player_live, container, false);

        webView = (WebView) rootView.findViewById(R.id.web);
        loadingText = (TextView) rootView.findViewById(R.id.loadingText);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        // Hides the loading text on the first touch; returning false lets the WebView still handle
        // the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loadingText.setVisibility(View.GONE);
                return false;
            }
        } );

        // Cache and history are cleared and caching is turned off below, so each load fetches
        // fresh content.
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setBackgroundColor(Color.BLACK);
        // This later call overrides the false set above, so scripts may open windows
        // automatically.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        // Feeds load progress, 0 to 100, to the progress bar.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        ProgressWebViewClient webViewClient = new ProgressWebViewClient(progressBar);
        webView.setWebViewClient(webViewClient);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        webView.loadUrl(null);
    }

    /**
     * Calls the named public no-argument WebView method by reflection; lookup or call failures are
     * printed and ignored, and nothing happens before the WebView exists.
     */
    @SuppressLint("NewApi")
    private void invokeWebViewMethod(String name) {

        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                System.out.println("No such method: " + name + " " + e);
            } catch (IllegalAccessException e) {
                System.out.println("Illegal Access: " + name + " " + e);
            } catch (InvocationTargetException e) {
                System.out.println("Invocation Target Exception: " + name + " " + e);
            }
        }


    }

    /**
     * Before Jelly Bean MR2 clearView is used; later versions load about:blank instead.
     */
    public void clearPage() {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses WebView processing along with the fragment, and onResume below resumes it.
        invokeWebViewMethod("onPause");


    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must hold a MediaItem under item; the WebView already exists here because
        // onCreateView ran first.
        MediaItem item = (MediaItem) getArguments().get("item");
        if (item != null) {
            webView.loadUrl(item.getPlayerUrl());
        }
    }

}
