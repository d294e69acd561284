package com.alvira.datingapp.views

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alvira.datingapp.storage.model.ViewSettings
import app.core.App

/**
 * Ekran ayarlarını içeren bir fragment.
 */
open class ViewSettingsFragment : Fragment()
{
	// region Properties

	protected lateinit var viewSettings: ViewSettings

	// endregion

	// region Lifecycle

	override fun onCreate (savedInstanceState: Bundle?)
	{
		super.onCreate (savedInstanceState)
		// Subclasses must not read viewSettings before this runs, or the lateinit access throws.
		viewSettings = requireContext()
			.run { App.getInstance (this).viewSettings() }
	}

	// endregion
}
