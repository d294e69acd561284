package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports each scroll change (view, scrollX, scrollY, oldScrollX) to one listener.
 */
class ObservableWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    private var listener: ((WebView, Int, Int, Int) -> Unit)? = null

    fun setOnVerticalScrollListener(listener: (WebView, Int, Int, Int) -> Unit) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        listener?.invoke(this, l, t, oldl)
    }
}
