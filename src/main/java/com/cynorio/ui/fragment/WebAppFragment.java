/*
 * Shows a web page in a WebView with JavaScript enabled and a WebAppInterface bound to the app
 * exposed to page scripts as "android". Before loading, buildUrl appends the driver ID, app
 * version, device ID and, when given, the order ID to the URL passed to newInstance.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynorio.R;
import com.cynorio.WebAppInterface;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WebAppFragment extends BaseFragment {

    public static final String ARG_URL = "arg_url";

    public static final String ARG_ORDER_ID = "arg_order_id";

    private WebView webView;

    public static WebAppFragment newInstance(String url) {
        // An order ID of 0 means no order, so buildUrl leaves out order_id.
        return newInstance(url, 0);
    }

    public static WebAppFragment newInstance(String url, int orderId) {
        WebAppFragment f = new WebAppFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_ORDER_ID, orderId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, null);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(app), "android");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(buildUrl());
        return view;
    }

    public String buildUrl() {
        String url = getArguments().getString(ARG_URL);
        int orderId = getArguments().getInt(ARG_ORDER_ID, 0);
        // Any parameters already in the URL are kept and the new ones are appended after them. For
        // example, "p?a=1" with order 7 becomes "p?a=1&order_id=7&driver_id=…".
        String[] urlParts = url.split("\\?");
        url = urlParts[0];
        List<String> params = new ArrayList<>();
        if (urlParts.length > 1) {
            Collections.addAll(params,  urlParts[1].split("&"));
        }
        if (orderId > 0) {
            params.add(String.format(Locale.US, "order_id=%d", orderId));
        }
        params.add(String.format(Locale.US, "driver_id=%d", app.getPreferences().getDriverId()));
        params.add(String.format(Locale.US, "app_version=%d", Utils.getApplicationVersion(app)));
        params.add(String.format(Locale.US, "device_id=%d", Utils.getDeviceId(app)));
        // The result always has a '?' and at least the driver, version and device parameters.
        return String.format("%s?%s", url, TextUtils.join("&", params));
    }
}
