/*
 * Shows one screen, chosen by a Destination value, inside a single fragment container under a
 * toolbar with an up button. Callers use start, which stores the destination string in the intent.
 * onCreate reads that string back, sets the title from Destination.titleOf and puts the fragment
 * from Destination.createFragment into the container.
 */
package com.alvira.datingapp.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.enums2.Destination
import app.resids.LayoutIds
import app.resids.ViewIds

/**
 * Seçilen hedef ekranı tek bir fragment içinde gösteren aktivite.
 */

class SingleFragmentActivity : BasicActivity()
{
	// region Constants

	companion object
	{
		private const val KDESTINATION = "target"

		fun start (context: Context, target: Destination)
		{
			val fragmentIntent = Intent (context, SingleFragmentActivity::class.java)
			// onCreate turns this string back into a value with Destination.valueOf, so it has to
			// match a constant name exactly.
			fragmentIntent.putExtra (KDESTINATION, target.toString())
			context.startActivity (fragmentIntent)
		}
	}

	// endregion

	// region UI

	private val titleView: TextView by lazy {findViewById<TextView> (ViewIds.singleFragmentTitle)}
	private val toolbar: Toolbar by lazy {findViewById<Toolbar> (ViewIds.singleFragmentToolbar)}

	// endregion

	// region Overrides

	override fun onSupportNavigateUp (): Boolean
	{
		// Up navigation behaves like the back button, and returning true marks the event as
		// handled.
		onBackPressed()
		return true
	}

	// endregion

	// region Activity
	override fun onCreate (savedInstanceState: Bundle?)
	{
		super.onCreate (savedInstanceState)

		setContentView (LayoutIds.activitySingleFragment)
		setSupportActionBar (toolbar)
		supportActionBar?.apply {

			setDisplayHomeAsUpEnabled(true)
			setHomeButtonEnabled(true)
			setDisplayShowTitleEnabled(false)
		}

		// When the extra is absent, STREAM is used.
		val target = intent.extras?.getString (KDESTINATION) ?: Destination.STREAM.name

		val destination = Destination.valueOf (target)
		titleView.setText (Destination.titleOf (destination))

		val transaction = supportFragmentManager.beginTransaction()
		transaction.replace (ViewIds.singleFragmentContainer, Destination.createFragment (destination))
		transaction.commit()
	}

	// endregion
}
