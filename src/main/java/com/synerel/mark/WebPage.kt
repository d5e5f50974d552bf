/*
 * Takes a title and a link from its intent, shows the title on the bar and loads the link into the
 * WebView.
 */
package com.synerel.mark

import android.os.Bundle
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_web.*

/** Shows the page at the extra "data:link" under the title "data:title". */
class WebPage : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setTopBar(top_bar, intent.getStringExtra("data:title") ?: "")
        // A plain WebViewClient keeps followed links inside this WebView.
        web_view.webViewClient = WebViewClient()
        web_view.loadUrl(intent.getStringExtra("data:link") ?: "")
    }
}
