/*
 * Screen that lists users in a two-column grid, loaded page by page, for one city and country or,
 * when no city is given, under the hotspots title. Launch extras set the city, the country and an
 * online-only flag. loadStreamPage asks RelationRepository for the next 20 entries, starting at
 * the adapter's current count, and the recycler's load-next listener calls it again on scroll. The
 * recycler's loading and allLoaded flags, updated in the callbacks, control whether further
 * requests are made.
 */
package com.alvira.datingapp.views

import app.adapters.RelationListAdapter
import app.analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.CustomRecyclerView
import app.repo.RelationRepository
import app.repo.ResultCallback
import res.R

class CityOrRadiusActivity : BasicActivity() {
    
    private lateinit var streamDataManager: RelationRepository
    private var adapter: RelationListAdapter? = null
    /**
     * Both start empty and stay empty when startOnline launches the screen, because it sets no
     * city or country extra; the non-null assertions in loadStreamPage depend on this default.
     */
    private var city: String? = ""
    private var country: String? = ""
    /**
     * Passed to the repository as the online filter; it is false when the extra is missing.
     */
    private var onlineOnly = false

    private val recyclerView: CustomRecyclerView by lazy { findViewById<CustomRecyclerView>(R.id.recyclerView) }
    
    private val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    
    private val titleView: TextView by lazy { findViewById<TextView>(R.id.titleView) }
    
    private val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    /**
     * Up in the toolbar behaves like the back button.
     */
    public override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cityorradius)
        
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        
        // The hotspots string is the default title; a city extra replaces it with the city name.
        var title: CharSequence = getText(R.string.hotspots)
        if (intent.hasExtra("city")) {
            city = intent.extras?.getString("city")
            title = city.toString()
        }
        titleView.text = title
        
        if (intent.hasExtra("country")) {
            country = intent.extras?.getString("country")
        }
        
        onlineOnly = intent.extras?.getBoolean("online") ?: false
        
        streamDataManager = RelationRepository(this)
        
        val layoutManager = GridLayoutManager(this, 2)
        recyclerView.setLayoutManager(layoutManager)
        
        // The adapter is given 2, the same count as the grid's span.
        adapter = RelationListAdapter(this, viewSettings, 0, 2)
        recyclerView.setAdapter(adapter)
        
        // The first page is requested before the load-next listener is attached.
        loadStreamPage()
        
        recyclerView.setOnLoadNextListener(object : CustomRecyclerView.OnLoadNextListener {
            override fun onLoadNext() {
                loadStreamPage(false)
            }
        })
        
        // Tracked only when both city and country are non-empty, so launches through startOnline
        // are not reported.
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(country)) {
            Analytics.track(
                this,
                AnalyticsEvent.VIEW_HOTSPOT,
                AnalyticsParam("city", city!!),
                AnalyticsParam("country", country!!)
            )
        }
    }

    // Loads the next page of 20 entries; the progress bar replaces the list while it is still empty.
    private fun loadStreamPage(clear: Boolean = false) {
        if (adapter != null) {
            if (clear) {
                adapter!!.clear()
            }
            
            // The current item count is the offset of the next page. Example: with 40 users shown,
            // the request asks for 20 entries from offset 40.
            val previousItemCount = adapter!!.getItemCount()
            
            // Only the first page swaps the list for the progress bar; later pages load beneath
            // the visible list.
            if (previousItemCount <= 0) {
                progressBar.visibility = View.VISIBLE
                recyclerView.setVisibility(View.INVISIBLE)
            }
            
            streamDataManager.getStream(city!!, country!!, onlineOnly, previousItemCount, 20, object : ResultCallback<Any>() {
                // Clears the loading flag and, for a first page, shows the list again, so a later
                // scroll can request once more.
                override fun onStart() {
                    recyclerView.loading = false
                    if (previousItemCount <= 0) {
                        progressBar.visibility = View.INVISIBLE
                        recyclerView.setVisibility(View.VISIBLE)
                    }
                }

                @Suppress("UNCHECKED_CAST")
                override fun onReceive(data: Any) {
                    handlePage(data as List<User>)
                }

                private fun handlePage(users: List<User>) {
                    if (adapter != null) {
                        // A short page marks the end. Example: 13 users returned for a page of 20
                        // sets allLoaded and stops further requests.
                        if (users.size < 20) {
                            recyclerView.allLoaded = true
                        }
                        adapter!!.appendUsers(users)
                        if (previousItemCount <= 0) {
                            progressBar.visibility = View.INVISIBLE
                            recyclerView.setVisibility(View.VISIBLE)
                        }
                    }
                    // Cleared even when the adapter is gone, so the recycler is never left waiting
                    // on this request.
                    recyclerView.loading = false
                }
            })
        }
    }

    companion object {
        fun start(context: Context, city: String, country: String, online: Boolean) {
            val intent = Intent(context, CityOrRadiusActivity::class.java)
            intent.putExtra("city", city)
            intent.putExtra("country", country)
            intent.putExtra("online", online)
            context.startActivity(intent)
        }

        fun startOnline(context: Context, online: Boolean) {
            val intent = Intent(context, CityOrRadiusActivity::class.java)
            intent.putExtra("online", online)
            context.startActivity(intent)
        }
    }
}
