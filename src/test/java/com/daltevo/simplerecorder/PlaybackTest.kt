package com.daltevo.simplerecorder

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 9: play a recording. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun background(row: View) = (row.background as? ColorDrawable)?.color ?: Color.TRANSPARENT

    /** A user's drag of the seek bar's thumb to the given share of its width. */
    private fun drag(seekBar: SeekBar, share: Float) {
        val x = seekBar.paddingLeft + share * (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight)
        val y = seekBar.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        TestApp.idle()
    }

    @Test
    fun tapPlaysWithPauseAndClose() {
        TestApp.recording("a.mp3", 65000)
        TestApp.recording("b.mp3", 125000)
        val activity = TestApp.start()
        val accent = ContextCompat.getColor(activity, R.color.colorAccent)

        TestApp.rows(activity)[1].performClick()
        play(2500)
        assertTrue(shown(activity, R.id.cl_play) && !shown(activity, R.id.cl_record))
        assertEquals(listOf(Color.TRANSPARENT, accent), TestApp.rows(activity).map { background(it) })
        assertEquals("2:05", text(activity, R.id.tv_audio_length))
        assertEquals("0:02", text(activity, R.id.tv_audio_time_stamp))

        TestApp.tap(activity, R.id.bt_play_audio)
        play(3000)
        assertEquals("0:02", text(activity, R.id.tv_audio_time_stamp))
        TestApp.tap(activity, R.id.bt_play_audio)
        play(1000)
        assertEquals("0:03", text(activity, R.id.tv_audio_time_stamp))

        TestApp.rows(activity)[0].performClick()
        TestApp.idle()
        assertEquals("1:05", text(activity, R.id.tv_audio_length))
        assertEquals(listOf(accent, Color.TRANSPARENT), TestApp.rows(activity).map { background(it) })

        TestApp.tap(activity, R.id.bt_close)
        assertTrue(shown(activity, R.id.cl_record) && !shown(activity, R.id.cl_play))
    }

    @Test
    fun lengthInMinutesStopRewindsAndSeekMovesPlayer() {
        TestApp.recording("long.mp3", 3725000)
        val activity = TestApp.start()
        TestApp.rows(activity)[0].performClick()
        play(2500)
        assertEquals("62:05", text(activity, R.id.tv_audio_length))

        // Robolectric's player moves to a seek's position only once the seek completes (a
        // device reports it at once), so the rewind shows when playing again.
        TestApp.tap(activity, R.id.bt_stop_audio)
        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        assertEquals(0, seekBar.progress)
        TestApp.tap(activity, R.id.bt_play_audio)
        play(1500)
        assertEquals("0:01", text(activity, R.id.tv_audio_time_stamp))
        TestApp.tap(activity, R.id.bt_stop_audio)

        drag(seekBar, 0.5f)
        TestApp.tap(activity, R.id.bt_play_audio)
        play(1000)
        assertTrue(seekBar.progress in 1_800_000..1_920_000)
        assertTrue(text(activity, R.id.tv_audio_time_stamp).startsWith("31:"))
    }
}
