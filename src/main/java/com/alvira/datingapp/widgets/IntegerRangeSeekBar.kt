package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import kotlin.math.roundToInt

/**
 * Age range bar: whole years from 18 to 80, the widest filter the app sets.
 */
class IntegerRangeSeekBar(context: Context, attrs: AttributeSet?) :
    RangeSeekBar<Int>(context, attrs, 18, 80, { it.roundToInt() })
