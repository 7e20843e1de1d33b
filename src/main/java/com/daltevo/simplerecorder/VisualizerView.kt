/*
 * Draws a single vertical bar, centred horizontally and rising from the bottom edge, whose length
 * follows the latest amplitude passed in. The amplitude list is only created in onSizeChanged, so
 * clear, addAmplitude and drawing rely on the view having been sized first.
 */
package com.daltevo.simplerecorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

class VisualizerView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var amplitudes: MutableList<Float>? = null
    private val linePaint = Paint()
    private var barHeight: Int = 0
    private var barWidth: Int = 0

    init {
        linePaint.color = ContextCompat.getColor(context, R.color.colorAccent)
        linePaint.strokeWidth = LINE_WIDTH.toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        barWidth = w
        barHeight = h
        amplitudes = ArrayList(barWidth / LINE_WIDTH)
    }

    fun clear() {
        amplitudes!!.clear()
    }

    fun addAmplitude(amplitude: Float) {
        amplitudes!!.add(amplitude)
        // Once a second value arrives the older one is dropped, so only the newest amplitude is
        // kept.
        if (amplitudes!!.size == 2)
            amplitudes!!.removeAt(0)
    }


    override fun onDraw(canvas: Canvas) {
        val h = barHeight
        val x = barWidth / 2

        for (amplitude in amplitudes!!) {
            val amp = amplitude / LINE_SCALE
            canvas.drawLine(x.toFloat(), h.toFloat(), x.toFloat(), h - amp / 2, linePaint)
        }
    }

    companion object {
        private const val LINE_WIDTH = 220
        private const val LINE_SCALE = 25
    }
}
