package ru.gartania.app.presentation.screens

import android.webkit.WebView
import android.webkit.WebViewClient

// Reports the title of each page once it has finished loading.
internal class PageTitleWebViewClient(private val setPageTitle: (String) -> Unit) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // A missing view or title is reported as an empty string.
        setPageTitle(view?.title ?: "")
    }
}
