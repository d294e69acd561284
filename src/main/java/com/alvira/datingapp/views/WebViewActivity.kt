/*
 * Shows a web page in a WebView under a toolbar title. The activity opens either with a plain
 * title and URL, or with a LegalDocument whose URL and title it looks up. For the privacy policy,
 * onCreate also sets up a button that appears near the end of the page and switches tracking on or
 * off through DatingApplication. When no legal document is shown, links to the app's own domain
 * close the activity. startForLink skips this activity and passes the document URL to any app that
 * handles ACTION_VIEW.
 */
package com.alvira.datingapp.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.resids.LayoutIds
import app.resids.StringIds2
import app.resids.ViewIds
import web.LegalDocument
import com.alvira.datingapp.DatingApplication
import com.alvira.datingapp.widgets.ObservableWebView
import app.core.App
import java.util.Locale

/**
 * Web sayfası göstermek için kullanılan aktivite.
 */

class WebViewActivity : BasicActivity()
{
	// region Companion

	companion object
	{
		private const val KTITLE = "title"
		private const val KURL = "url"
		private const val KLINK = "link"

		fun start (context: Context, title: String, url: String)
		{
			val intent = Intent (context, WebViewActivity::class.java)
			intent.putExtra (KTITLE, title)
			intent.putExtra(KURL, url)
			context.startActivity (intent)
		}

		// Opens the document in this activity: onCreate reads its URL and title from the "link" extra.
		fun start (context: Context, link: LegalDocument)
		{
			context.startActivity (Intent (context, WebViewActivity::class.java).putExtra (KLINK, link.name))
		}

		// Alias that behaves exactly like start(context, link).
		fun open (context: Context, link: LegalDocument) = start (context, link)

		fun startForLink (context: Context, link: LegalDocument)
		{
			context.startActivity (
				Intent (Intent.ACTION_VIEW, Uri.parse (link.getUrl (context)))
			)
		}
	}

	// endregion

	// region UI

	private val titleView: TextView by lazy {findViewById<TextView> (ViewIds.webViewTitle)}
	private val toolbar: Toolbar by lazy {findViewById<Toolbar> (ViewIds.webViewToolbar)}
	private val webView: ObservableWebView by lazy {findViewById<ObservableWebView> (ViewIds.webViewContent)}
	private val actionButton: Button by lazy { findViewById<Button>(ViewIds.webViewActionButton) }

	// endregion

	// region Helpers

	private fun updateActionButtonVisibility(activity: WebViewActivity, view: WebView, scrollX: Int, scrollY: Int, oldScrollX: Int) {
		// How far down the page's scrollable range the view is
		val scrollRatio = scrollY.toFloat() / (view.contentHeight * view.scale - view.height)
		// Example: a contentHeight of 1000 at scale 2 in a 500-pixel-high view gives a range of
		// 1500, so the button appears once scrollY goes past 1350.
		activity.actionButton.visibility = if (scrollRatio > 0.9) View.VISIBLE else View.GONE
	}

	private fun onActionButtonClick(activity: WebViewActivity, view: View) {
		// The toggle only runs when the application is a DatingApplication, and the new tracking
		// state returned by toggleTracking chooses the button label.
		if (activity.application is DatingApplication) {
			activity.updateActionButtonText((activity.application as DatingApplication).toggleTracking())
		}
	}

	private fun updateActionButtonText (isTracking: Boolean)
	{
		actionButton.text = getString (if (isTracking)
		{
			StringIds2.trackingEnabledLabel
		}
		else
		{
			StringIds2.trackingDisabledLabel
		})
	}

	private fun toUrl (url: String): String
	{
		return url
	}

	// endregion

	// region Overrides

	override fun onSupportNavigateUp (): Boolean
	{
		onBackPressed()
		return true
	}

	// endregion

	// region Activity

	override fun onCreate (savedInstanceState: Bundle?)
	{
		super.onCreate (savedInstanceState)
		setContentView (LayoutIds.activityWebView)
		setSupportActionBar (toolbar)
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			setHomeButtonEnabled(true)
			setDisplayShowTitleEnabled(false)
		}

		var url = ""
		var title = ""
		var isPrivacyPolicy = false
		var legalDocument: LegalDocument? = null
		intent.extras?.let {

			// A url extra takes precedence over a link extra, and it needs a title extra too,
			// because the !! on a missing title throws.
			if (it.containsKey (KURL))
			{
				url = it.getString(KURL)!!
				title = it.getString (KTITLE)!!
			}
			else if (it.containsKey (KLINK))
			{
				// The link extra holds the enum name written by start(context, link), so valueOf
				// can map it back to the constant.
				val link = LegalDocument.valueOf (it.getString (KLINK)!!)
				legalDocument = link
				url = link.getUrl (this)
				title = getString (link.titleResId)
				isPrivacyPolicy = link == LegalDocument.PRIVACY_POLICY
			}
		}

		// With no usable extras the URL stays empty, so the activity goes back without loading
		// anything.
		if (!TextUtils.isEmpty (url))
		{
			titleView.text = title
			val activity = this
			if (isPrivacyPolicy) {

				webView.setOnVerticalScrollListener { view, scrollX, scrollY, oldScrollX ->
					updateActionButtonVisibility(activity, view, scrollX, scrollY, oldScrollX)
				}
				actionButton.setOnClickListener { view -> onActionButtonClick(activity, view) }
				// The label starts from the current tracking state reported by App before the user
				// taps the button.
				updateActionButtonText(App.getInstance(this).isTrackingEnabled())
			}

			webView.webViewClient = object : WebViewClient() {
				override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
					// Links to the app's own site close the page unless a legal document is shown
					if (request.url?.host?.equals("${getString(StringIds2.appName).lowercase(Locale.getDefault())}.com", ignoreCase = true) == true &&
						legalDocument == null) {
						this@WebViewActivity.finish()
						return true
					}
					// Returning false lets the WebView load every other URL itself.
					return false
				}
			}

			webView.settings.apply {
				useWideViewPort = false
				setSupportZoom(false)
				javaScriptEnabled = true
			}

			webView.loadUrl (toUrl (url))
		}
		else
		{
			onBackPressed()
		}
	}

	override fun onPause()
	{
		super.onPause()
		// The WebView is paused and resumed together with the activity, so its page work stops
		// while the activity is not in the foreground.
		webView.onPause()
	}

	override fun onResume()
	{
		super.onResume()
		webView.onResume()
	}

	// endregion
}
