package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The knob of a SlideLayout: the child it lets the user drag.
 */
class SlideButton(context: Context, attrs: AttributeSet) : View(context, attrs)
