/*
 * Screen for editing the current user's search filter: age range, preferred gender and search
 * location, shown with a map marker. onCreate starts loading the user and the map at the same
 * time, and only the user callback stores the filter and attaches the input listeners. The
 * handlers live in the companion object and receive the activity explicitly. Choosing a
 * suggestion, tapping the map and detecting the device location all lead into applyAddress, which
 * updates the filter, the city input and the marker. Every edit sets filterChanged, and
 * onBackPressed saves the filter only when that flag is set.
 */
package com.alvira.datingapp.views

import app.adapters.LocationSuggestionAdapter
import android.content.Context
import android.location.Address
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.Toolbar
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.SearchLocation
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.widgets.IntegerRangeSeekBar
import com.alvira.datingapp.widgets.RangeSeekBar
import com.alvira.datingapp.widgets.RoundActionButton
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import app.location.LocationDetector
import app.repo.LocationRepository
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.LayoutIds
import app.resids.ViewIds
import app.dialogs.AddressResolver
import app.dialogs.DialogUtils
import app.dialogs.KeyboardUtils
import app.dialogs.ThemeUtils
import java.util.Locale

class FilterActivity : BasicActivity() {

    /**
     * Null until loadCurrentUser delivers the user; handlers using safe calls leave it untouched
     * before then.
     */
    private var filter: Filter? = null

    private val ageText: TextView by lazy {
        findViewById(ViewIds.ageText)
    }
    private val unknownGenderButton: RoundActionButton by lazy {
        findViewById(ViewIds.unknownGenderButton)
    }
    private val femaleButton: RoundActionButton by lazy {
        findViewById(ViewIds.femaleButton)
    }
    private val maleButton: RoundActionButton by lazy {
        findViewById(ViewIds.maleButton)
    }
    private val locationButton: ImageView by lazy {
        findViewById(ViewIds.locationButton)
    }
    private val progressBar: ProgressBar by lazy {
        findViewById(ViewIds.progressBar)
    }
    private val mapView: MapView by lazy {
        findViewById(ViewIds.mapView)
    }
    private val cityInput: AppCompatAutoCompleteTextView by lazy {
        findViewById(ViewIds.cityInput)
    }
    private val ageRangeBar: IntegerRangeSeekBar by lazy {
        findViewById(ViewIds.ageRangeBar)
    }
    private val toolbar: Toolbar by lazy {
        findViewById(ViewIds.toolbar)
    }

    private lateinit var locationDetector: LocationDetector
    /**
     * Set by every edit handler and by applyAddress; onBackPressed reads it to decide whether to
     * persist the filter.
     */
    private var filterChanged: Boolean = false
    /**
     * Null until onMapReady runs; updateMarker's safe calls skip all drawing until then.
     */
    private var map: GoogleMap? = null
    /**
     * Text view inside the detached marker layout built in initMap; updateMarker writes the city
     * into it before capturing its parent as the marker bitmap.
     */
    private lateinit var marker: TextView
    /**
     * Assigned in the user callback before the text watcher is attached, so the watcher's uses of
     * it follow the assignment.
     */
    private lateinit var adapter: LocationSuggestionAdapter

    companion object {
        /**
         * Because notifyWhileDragging is enabled, this runs repeatedly while the thumb moves and
         * copies each intermediate min and max into the filter.
         */
        private fun onAgeRangeChanged(activity: FilterActivity, bar: RangeSeekBar<*>, minValue: Int, maxValue: Int) {
            activity.filterChanged = true
            activity.filter?.minAge = minValue
            activity.filter?.maxAge = maxValue
            activity.refreshAgeText()
        }

        /**
         * Results come back through LocationResultListener, which posts them to the main looper.
         */
        private fun onLocationClicked(activity: FilterActivity, view: View) {
            activity.locationDetector.detectLocation(LocationResultListener(activity))
        }

        /**
         * Builds an Address from the chosen suggestion so it takes the same applyAddress path as
         * map taps; findMe is false because the place was picked, not detected.
         */
        private fun onLocationItemClicked(activity: FilterActivity, adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            val location = activity.adapter.getItem(pos)
            val address = Address(Locale.getDefault())
            address.countryCode = location.country
            address.countryName = location.countryName
            address.locality = location.city
            address.longitude = location.longitude
            address.latitude = location.latitude

            activity.applyAddress(address, false)
        }

        /**
         * If the user has already loaded, updateMarker draws the marker now; otherwise the user
         * callback draws it later.
         */
        private fun onMapReady(activity: FilterActivity, googleMap: GoogleMap) {
            activity.map = googleMap
            try {
                MapsInitializer.initialize(activity)
            } catch (e: Exception) {
                Log.e("Google Maps", "Cannot init google maps: $e")
            }
            googleMap.setOnMapClickListener { pos -> onMapClicked(activity, pos) }

            activity.updateMarker()
        }

        /**
         * Clearing the text fires SearchTextWatcher, which empties the suggestions. If the
         * resolver returns null, applyAddress does nothing and the input stays empty.
         */
        private fun onMapClicked(activity: FilterActivity, pos: LatLng) {
            activity.cityInput.setText("")
            activity.applyAddress(AddressResolver.resolve(activity, pos), false)
        }

        /**
         * Only message 1, sent by SearchTextWatcher, triggers a search, and only for queries of at
         * least three characters: "Ro" is skipped, "Rom" is searched. Returning false lets the
         * Handler's own handleMessage run as well.
         */
        private fun onSearchTimeout(activity: FilterActivity, message: Message) : Boolean {
            if (message.what == 1) {
                val query = activity.cityInput.text.toString()
                if (!TextUtils.isEmpty(query) && query.length >= 3) {
                    activity.searchLocations(query)
                }
            }
            return false
        }

        /**
         * Same pattern as the two selectors below: record the gender, flag the change, then redraw
         * all three buttons so exactly one shows as selected.
         */
        private fun selectMale(activity: FilterActivity, v: View) {
            activity.filterChanged = true
            activity.filter?.gender = Gender.MALE
            activity.refreshGenderButtons()
        }

        private fun selectFemale(activity: FilterActivity, v: View) {
            activity.filterChanged = true
            activity.filter?.gender = Gender.FEMALE
            activity.refreshGenderButtons()
        }

        private fun selectUnknownGender(activity: FilterActivity, v: View) {
            activity.filterChanged = true
            activity.filter?.gender = Gender.UNKNOWN
            activity.refreshGenderButtons()
        }
    }

    /**
     * Each call creates a new repository. onStart empties the suggestions, and the first result
     * replaces them and hides the progress bar shown by the watcher.
     */
    fun searchLocations(query: String) {
        val callback = object : ResultCallback<List<SearchLocation>>() {
            override fun onStart() {
                adapter.setResults(emptyList())
                progressBar.visibility = View.GONE
            }
            override fun onFirstResult(locations: List<SearchLocation>) {
                adapter.setResults(locations)
                progressBar.visibility = View.GONE
            }
        }
        LocationRepository(this).searchLocation(query, callback)
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed so both ways out save the filter.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Saves only when something was edited and the user has loaded; leaving unchanged writes
     * nothing.
     */
    override fun onBackPressed() {
        if (filterChanged && filter != null) {
            UserRepository(this).saveFilter(filter!!)
        }
        super.onBackPressed()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityFilter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Listeners are attached inside this callback, so no control can edit the filter before it
        // exists.
        UserRepository(this).loadCurrentUser(object : ResultCallback<User>() {
            override fun onFirstResult(user: User) {
                filter = user.filter
                locationDetector = LocationDetector(this@FilterActivity)
                ageRangeBar.setNotifyWhileDragging(true)
                ageRangeBar.setOnRangeSeekBarChangeListener { b, min, max -> onAgeRangeChanged(this@FilterActivity, b, min, max) }
                ageRangeBar.selectedMinValue = filter!!.minAge
                ageRangeBar.selectedMaxValue = filter!!.maxAge
                refreshAgeText()

                maleButton.setOnClickListener { view -> selectMale(this@FilterActivity, view) }
                femaleButton.setOnClickListener { view -> selectFemale(this@FilterActivity, view) }
                unknownGenderButton.setOnClickListener { view -> selectUnknownGender(this@FilterActivity, view) }
                locationButton.setOnClickListener { view -> onLocationClicked(this@FilterActivity, view) }
                refreshGenderButtons()

                // The main-looper handler is shared with SearchTextWatcher, which queues message 1
                // on it and then lets onSearchTimeout run the search.
                val handler = Handler(Looper.getMainLooper()) {
                        message -> onSearchTimeout(this@FilterActivity, message)
                }
                adapter = LocationSuggestionAdapter(this@FilterActivity)
                // The hint shows the stored city while the input itself starts empty.
                cityInput.setHint(filter?.city)
                cityInput.setAdapter(adapter)
                cityInput.addTextChangedListener(SearchTextWatcher(this@FilterActivity, handler))
                cityInput.setOnItemClickListener { adapterView, view, pos, id -> onLocationItemClicked(this@FilterActivity, adapterView, view, pos, id) }
                updateMarker()
            }
        })
        // The map starts loading in parallel with the user, so onMapReady may run before filter is
        // set. In that case the marker is drawn once the user has loaded.
        initMap(savedInstanceState)
    }

    /**
     * MapView needs the activity lifecycle forwarded to it; this and the matching overrides below
     * pass on destroy, low memory, pause and resume.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        if (mapView != null) {
            mapView.onDestroy()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mapView != null) {
            mapView.onLowMemory()
        }
    }

    protected override fun onPause() {
        super.onPause()
        if (mapView != null) {
            mapView.onPause()
        }
    }

    /**
     * Forwards permission results so the detector can go on after the user answers a location
     * permission prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationDetector.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    protected override fun onResume() {
        super.onResume()
        if (mapView != null) {
            mapView.onResume()
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // The marker view is inflated detached and only rendered into the map marker bitmap
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val markerView = inflater.inflate(LayoutIds.mapMarker, null)
        marker = markerView.findViewById(ViewIds.markerText)
        // The MapView's onCreate must run before getMapAsync; the map then arrives asynchronously
        // in onMapReady.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { googleMap -> FilterActivity.onMapReady(this@FilterActivity, googleMap) }
    }

    /**
     * A null address, for example an unresolved map tap, is ignored entirely. findMe is true only
     * for detected locations and is passed to the filter unchanged. Hiding the keyboard and
     * clearing focus close the suggestion input before the resolved city is written back to it.
     */
    private fun applyAddress(address: Address?, findMe: Boolean) {
        if (address != null) {
            filter?.setFromAddress(address, findMe)
            filterChanged = true
            val window = getWindow()
            if (window != null) {
                KeyboardUtils.hideKeyboard(this, window)
            }
            cityInput.clearFocus()
            cityInput.setHint(filter?.city)
            cityInput.setText(filter?.city)
            updateMarker();
        }
    }

    private fun refreshAgeText() {
        // Dereferences the filter with !!; both callers, the user callback and the age listener
        // attached inside it, run only after the filter is set.
        ageText.setText(ThemeUtils.buildCountSpannable(this, filter!!.minAge, filter!!.maxAge), TextView.BufferType.SPANNABLE)
    }

    /**
     * When the filter is null, each comparison is false and no button is selected.
     */
    private fun refreshGenderButtons() {
        maleButton.isSelected = filter?.gender == Gender.MALE
        femaleButton.isSelected = filter?.gender == Gender.FEMALE
        unknownGenderButton.isSelected = filter?.gender == Gender.UNKNOWN
    }

    /**
     * Clears the map first so only one marker remains. The bitmap is taken from the marker's
     * parent view, so the whole marker layout is drawn with the new city text, and the camera
     * centres on it at zoom 12.
     */
    private fun updateMarker() {
        if (filter != null) {
            map?.clear()
            marker.setText(filter!!.city)
            val latLng = LatLng(filter!!.latitude, filter!!.longitude)
            map?.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(ThemeUtils.captureBitmap(marker.parent as View))))
            val position = CameraPosition.Builder().target(latLng).zoom(12F).build()
            map?.moveCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    /**
     * Every change reschedules the search, even when the text is short. Input under three
     * characters also clears suggestions and hides progress at once. Typing "Par" then "i" within
     * 300 ms removes the first pending message, so only "Pari" is searched.
     */
    private class SearchTextWatcher(private  val activity: FilterActivity, private val handler: Handler) : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.toString().length < 3) {
                activity.adapter.setResults(emptyList())
                activity.progressBar.visibility = View.GONE
            } else {
                activity.progressBar.visibility = View.VISIBLE
            }
            // Debounce: the search runs 300 ms after the last change
            handler.removeMessages(1)
            handler.sendEmptyMessageDelayed(1, 300)
        }
    }

    /**
     * Each detector callback is posted to the main looper, so dialogs and view updates run on the
     * main thread.
     */
    private class LocationResultListener(private val activity: FilterActivity) : LocationDetector.LocationListener {

        override fun onLocationUnavailable() {
            Handler(Looper.getMainLooper()).post{ onDetectionError(activity) }
        }

        override fun onPermissionDenied() {
            Handler(Looper.getMainLooper()).post{ onDetectionStopped(activity) }
        }

        override fun onLocationFound(latlng: LatLng) {
            Handler(Looper.getMainLooper()).post{ applyLocation(activity, latlng) }
        }

        /**
         * Skips the dialog when the activity is finishing, for example after the user has already
         * left the screen.
         */
        fun onDetectionStopped(activity: FilterActivity) {
            if (!activity.isFinishing) {
                DialogUtils.showDetectionStoppedDialog(activity)
            }
        }

        fun onDetectionError(activity: FilterActivity) {
            if (!activity.isFinishing) {
                DialogUtils.showDetectionErrorDialog(activity)
            }
        }

        /**
         * findMe is true here, marking the address as the device's detected location.
         */
        fun applyLocation(activity: FilterActivity, latlng: LatLng) {
            activity.applyAddress(AddressResolver.resolve(activity, latlng), true)
        }
    }
}
