/*
 * Dialog that shows a bundled HTML guide in a WebView and picks the guide folder that matches the
 * device locale. onCreateView picks the asset folder, builds helpUrl to that folder's
 * disconnect.html entry page and loads it. Links to non-file URLs go to an outside app, and the
 * back key returns to the entry page rather than stepping through history.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import app.filepicker.BaseDialogFragment;

import java.util.Locale;

import net.garnovan.android.sshserver.tv.R;

public class HelpWebViewDialog extends BaseDialogFragment {
    private WebView webView;
    private String helpUrl;


    /**
     * A guide folder counts only if it lists disconnect.html; a missing or empty folder, or an
     * asset error, gives false.
     */
    private boolean isLocalizedGuideAvailable(String languageCode) {
        String path = String.format("guide/lang_%s", languageCode);
        try {
            String[] files = activity.getAssets().list(path);

            if (files != null && files.length > 0) {
                for(String file : files) {
                    if (file.equals("disconnect.html"))
                        return true;
                }
            }
        }
        catch (Exception ex) {
            logger.debug(ex);
        }
        return false;
    }

    private boolean onBackKeyPressed(View v, int keyCode, KeyEvent event) {
        String currentPage = webView.getUrl();
        // Keys other than back, and back on the entry page or with nothing loaded, are not
        // consumed so the view and the dialog handle them normally.
        if (keyCode != KeyEvent.KEYCODE_BACK || currentPage == null || currentPage.contains("disconnect.html"))
            return false;
        // Back on another page returns to the entry page instead of stepping back through
        // history.
        webView.loadUrl(helpUrl);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        logger.debug("onCreate");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help_webview, container, false);
        // Setup view
        String localeLanguage = Locale.ENGLISH.getLanguage();
        // The language-country code picks the folder; for example, device locale pt-BR gives
        // pt_br. If guide/lang_pt_br has the entry page it is used, then guide/lang_pt is tried,
        // and English is the last resort.
        String localeCountry = Locale.getDefault().getCountry().toLowerCase();
        String deviceLanguage = Locale.getDefault().getLanguage();
        // An empty device language leaves English as the language part.
        if (! TextUtils.isEmpty(deviceLanguage ))
            localeLanguage = deviceLanguage;
        String localeCode = String.format("%s_%s", localeLanguage, localeCountry)
                .toLowerCase();

        if (isLocalizedGuideAvailable(localeCode))
            localeLanguage = localeCode;
        else if (!isLocalizedGuideAvailable(localeLanguage)) {
            localeLanguage = Locale.ENGLISH.getLanguage();
        }

        String guidePath = String.format("guide/lang_%s", localeLanguage);

        helpUrl = String.format("file:///android_asset/%s/%s", guidePath, "disconnect.html");
        logger.debug("WebView path: " + helpUrl);

        webView = view.findViewById(R.id.webview);
        // JavaScript runs in the guide pages but may not open new windows on its own.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setOnKeyListener(this::onBackKeyPressed);
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any URL not starting with file is handed to an outside app through ACTION_VIEW.
                // Returning true keeps the WebView from loading it, even when no app can handle
                // it. File URLs load in place.
                final String url = request.getUrl().toString();
                if (!url.startsWith("file")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        logger.error(e);
                    }
                    return true;
                }
                return false;
            }

            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same rule for the older String form of the callback.
                if (!url.startsWith("file")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        logger.error(e);
                    }
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(helpUrl);
        return view;
    }

}
