// Stand-in for the IndicatorSeekBar library (not served here): a platform SeekBar with float setters.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class IndicatorSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    fun setMin(min: Float) = super.setMin(min.toInt())

    fun setMax(max: Float) = super.setMax(max.toInt())

    fun setProgress(progress: Float) = super.setProgress(progress.toInt())
}
