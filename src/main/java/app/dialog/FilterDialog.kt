/*
 * Lets the user edit a search Filter in a dialog. onCreate shows the filter's gender, age range
 * and city, and onApplyClick writes the gender and ages back, saves them through UserRepository
 * and dismisses. Each change to the city text goes through LocationTextWatcher, which reposts a
 * delayed message, so a LocationRepository search runs only after 300 ms without typing;
 * LocationSearchCallback then fills the suggestion adapter. Choosing a suggestion, or a place
 * found through the map button, ends in setLocation. setLocation writes the place into the filter
 * at once, not only on apply.
 */
package app.dialog

import android.app.Activity
import android.location.Address
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.content.ContextCompat
import app.adapters.LocationSuggestionAdapter
import app.dialogs.AddressResolver
import app.dialogs.DialogUtils
import app.dialogs.KeyboardUtils
import app.dialogs.ThemeUtils
import app.location.LocationDetector
import app.repo.LocationRepository
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.ColorResources
import app.resids.LayoutIds
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.SearchLocation
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.widgets.IntegerRangeSeekBar
import com.alvira.datingapp.widgets.RangeSeekBar
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.button.MaterialButton
import java.util.Locale

class FilterDialog(
    val activity: Activity,
    private val filter: Filter
) : ViewSettingsDialog(activity) {

    // Debounced location search, triggered by the text watcher
    private val messageHandlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            // The text is read when the message fires, not when it was sent, so the last typed
            // value is searched. The three-character minimum matches the watcher's threshold. Each
            // search builds a new repository and callback.
            1 -> {
                val text = cityInput.text.toString()
                if (!TextUtils.isEmpty(text) && text.length >= 3) {
                    val locationRepository = LocationRepository(context)
                    val callback = LocationSearchCallback(suggestionAdapter, this@FilterDialog)
                    locationRepository.searchLocation(text, callback)
                }
            }
        }
        // Returning false leaves the message unhandled, so the Handler's own handleMessage also
        // runs.
        false
    }

    /**
     * These lazy lookups need the layout, so they must first be read after setContentView in
     * onCreate.
     */
    private val maleRadio: RadioButton by lazy { findViewById<RadioButton>(ViewIds.maleRadio) }
    private val femaleRadio: RadioButton by lazy { findViewById<RadioButton>(ViewIds.femaleRadio) }
    private val cityInput: AppCompatAutoCompleteTextView by lazy {
        findViewById<AppCompatAutoCompleteTextView>(ViewIds.cityInput)
    }
    private val mapButton: ImageView by lazy { findViewById<ImageView>(ViewIds.mapButton) }
    private val applyButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.applyButton) }
    private val ageRangeBar: IntegerRangeSeekBar by lazy { findViewById<IntegerRangeSeekBar>(ViewIds.ageRangeBar) }
    private val suggestionAdapter = LocationSuggestionAdapter(context)
    /**
     * The constructor without a Looper binds to the looper of the thread that builds the dialog.
     */
    private val messageHandler = Handler(messageHandlerCallback)
    private val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(ViewIds.progressBar) }
    private val ageLabel: TextView by lazy { findViewById<TextView>(ViewIds.ageLabel) }
    /**
     * This is kept so permission results can be forwarded to the detector; it stays null until the
     * map button is pressed.
     */
    private var locationPicker: LocationDetector? = null

    /**
     * A null address changes nothing. The resolved city is shown both as the hint and as the text,
     * and the keyboard is closed.
     */
    fun setLocation(address: Address?, shouldReverseGeocode: Boolean) {
        if (address == null) return

        filter.setFromAddress(address, shouldReverseGeocode)
        cityInput.clearFocus()
        cityInput.hint = filter.city
        cityInput.setText(filter.city)
        KeyboardUtils.hideKeyboard(activity, activity.window)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.filterDialog)
        setCanceledOnTouchOutside(true)

        val genderClick = View.OnClickListener { view -> onGenderClick(view) }
        maleRadio.setOnClickListener(genderClick)
        femaleRadio.setOnClickListener(genderClick)
        // Calling the listener directly applies the starting selection and colours. Any gender
        // other than FEMALE starts as male.
        val selectedGenderView = if (filter.gender == Gender.FEMALE) femaleRadio else maleRadio
        genderClick.onClick(selectedGenderView)

        // Notifying while dragging keeps the age label updating as the thumbs move, not only on
        // release.
        ageRangeBar.setNotifyWhileDragging(true)
        ageRangeBar.setOnRangeSeekBarChangeListener { bar, minValue, maxValue ->
            onRangeChanged(bar, minValue, maxValue)
        }
        // The label is set explicitly below, so it is correct even if setting the values in code
        // does not reach the listener.
        ageRangeBar.selectedMinValue = filter.minAge
        ageRangeBar.selectedMaxValue = filter.maxAge
        ageLabel.setText(
            ThemeUtils.buildCountSpannable(context, filter.minAge, filter.maxAge),
            TextView.BufferType.SPANNABLE
        )

        cityInput.hint = filter.city
        cityInput.setAdapter(suggestionAdapter)
        cityInput.addTextChangedListener(
            LocationTextWatcher(suggestionAdapter, this@FilterDialog, messageHandler)
        )
        cityInput.setOnItemClickListener { parent, view, position, id ->
            onCitySelected(suggestionAdapter, parent, view, position, id)
        }
        mapButton.setOnClickListener { view -> onMapClick(view) }
        applyButton.setOnClickListener { view -> onApplyClick(view) }

        // The layout is set after setContentView so the dialog spans the full width and wraps its
        // height.
        window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * The radios' selected state, not their checked state, records the choice, and onApplyClick
     * reads it back. A radio gets the muted colour only when it is unselected in a light style, so
     * in the dark style both use the accent colour.
     */
    private fun onGenderClick(view: View) {
        maleRadio.isSelected = (view === maleRadio)
        femaleRadio.isSelected = (view === femaleRadio)
        maleRadio.setTextColor(
            ContextCompat.getColor(
                context,
                if (!maleRadio.isSelected && !viewSettings.isDarkStyle()) ColorResources.textMuted
                else ColorResources.textAccent
            )
        )
        femaleRadio.setTextColor(
            ContextCompat.getColor(
                context,
                if (!femaleRadio.isSelected && !viewSettings.isDarkStyle()) ColorResources.textMuted
                else ColorResources.textAccent
            )
        )
    }

    private fun onRangeChanged(rangeSeekBar: RangeSeekBar<*>, minValue: Int, maxValue: Int) {
        ageLabel.setText(
            ThemeUtils.buildCountSpannable(context, minValue, maxValue),
            TextView.BufferType.SPANNABLE
        )
    }

    /**
     * The parameters other than the adapter and position are unused. The suggestion is copied into
     * an Address with the default locale, and false is passed because the suggestion already
     * carries its city and country.
     */
    private fun onCitySelected(
        adapter: LocationSuggestionAdapter,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val location = adapter.getItem(position)
        val address = Address(Locale.getDefault())
        address.countryCode = location.country
        address.countryName = location.countryName
        address.locality = location.city
        address.longitude = location.longitude
        address.latitude = location.latitude
        setLocation(address, false)
    }

    /**
     * A new detector replaces any earlier one on every tap, so permission results go to the latest
     * one.
     */
    private fun onMapClick(view: View) {
        val picker = LocationDetector(activity)
        locationPicker = picker
        picker.detectLocation(MapPickerListener(this))
    }

    /**
     * City and location are already in the filter from setLocation; only gender and ages are
     * copied here.
     */
    private fun onApplyClick(view: View) {
        filter.gender = if (femaleRadio.isSelected) Gender.FEMALE else Gender.MALE
        filter.minAge = ageRangeBar.selectedMinValue.toInt()
        filter.maxAge = ageRangeBar.selectedMaxValue.toInt()
        UserRepository(context).saveFilter(filter)
        dismiss()
    }

    /**
     * The activity must forward its permission callback here for the map flow to continue. It does
     * nothing before the map button has been used.
     */
    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        locationPicker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private class LocationTextWatcher(
        private val adapter: LocationSuggestionAdapter,
        private val dialog: FilterDialog,
        private val handler: Handler
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Below three characters the suggestions are cleared and the map button comes back;
         * otherwise the progress bar replaces it. Removing message 1 before resending restarts the
         * 300 ms timer. Typing "Par" and then "Pari" within 300 ms therefore sends one search, for
         * "Pari".
         */
        override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            val text = s.toString()
            if (text.length < 3) {
                adapter.setResults(emptyList())
                dialog.progressBar.visibility = View.GONE
                dialog.mapButton.visibility = View.VISIBLE
            } else {
                dialog.progressBar.visibility = View.VISIBLE
                dialog.mapButton.visibility = View.GONE
            }
            handler.removeMessages(1)
            handler.sendEmptyMessageDelayed(1, 300L)
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private class MapPickerListener(
        private val dialog: FilterDialog
    ) : LocationDetector.LocationListener {

        /**
         * Each callback posts to the main looper, so the settings screens and the dialog updates
         * run on the main thread whatever thread the detector calls from.
         */
        override fun onPermissionDenied() {
            Handler(Looper.getMainLooper()).post { openAppSettings() }
        }

        override fun onLocationUnavailable() {
            Handler(Looper.getMainLooper()).post { openLocationSettings() }
        }

        override fun onLocationFound(latlng: LatLng) {
            Handler(Looper.getMainLooper()).post { applyPickedLocation(latlng) }
        }

        private fun openAppSettings() {
            DialogUtils.openAppSettings(dialog.activity)
        }

        private fun openLocationSettings() {
            DialogUtils.openLocationSettings(dialog.activity)
        }

        /**
         * The found coordinates are turned into an address, and true asks setLocation to reverse
         * geocode when filling the filter.
         */
        private fun applyPickedLocation(latlng: LatLng) {
            val address = AddressResolver.getAddress(dialog.activity, latlng)
            dialog.setLocation(address, true)
        }
    }

    private class LocationSearchCallback(
        private val adapter: LocationSuggestionAdapter,
        private val dialog: FilterDialog
    ) : ResultCallback<Any?>() {

        /**
         * When a search starts, the old suggestions are cleared and the map button shows in place
         * of the progress bar.
         */
        override fun onStart() {
            adapter.setResults(emptyList())
            dialog.progressBar.visibility = View.GONE
            dialog.mapButton.visibility = View.VISIBLE
        }

        /**
         * The first result is cast to a list of locations; a result of any other type throws
         * ClassCastException here.
         */
        override fun onFirstResult(item: Any?) {
            @Suppress("UNCHECKED_CAST")
            showResults(item as List<SearchLocation?>)
        }

        fun showResults(locations: List<SearchLocation?>) {
            adapter.setResults(locations)
            dialog.progressBar.visibility = View.GONE
            dialog.mapButton.visibility = View.VISIBLE
        }
    }
}
