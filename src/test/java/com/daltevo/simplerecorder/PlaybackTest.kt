/*
 * Checks playback from the list: a tap on a row swaps the record panel for the play panel,
 * highlights that row in the accent colour, and shows the length and the position. Pause, stop,
 * seek bar drags, scrolling and playing to the end are then checked through the main looper's
 * clock. Time passes only through TestApp.advance, so each expected position text follows from the
 * milliseconds given there.
 */
package com.daltevo.simplerecorder

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: play a recording. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * A row without a ColorDrawable background counts as transparent, so unhighlighted rows
     * compare equal to Color.TRANSPARENT.
     */
    private fun background(row: View) = (row.background as? ColorDrawable)?.color ?: Color.TRANSPARENT

    /** A user's drag of the seek bar's thumb to the given share of its width. */
    private fun drag(seekBar: SeekBar, share: Float) {
        // Maps share onto the track between the paddings. For example, a 300 px bar with 10 px on
        // each side and share 0.5 gives x = 10 + 0.5 × 280 = 150.
        val x = seekBar.paddingLeft + share * (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight)
        val y = seekBar.height / 2f
        // Down, move and up at one point make a complete touch gesture on the bar.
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

        // Row 1 is b (125000 ms = 2:05) because rows are in name order. After 2500 ms of play the
        // position reads 0:02, since part seconds are dropped.
        TestApp.rows(activity)[1].performClick()
        TestApp.advance(2500)
        assertTrue(TestApp.shown(activity, R.id.cl_play) && !TestApp.shown(activity, R.id.cl_record))
        assertEquals(listOf(Color.TRANSPARENT, accent), TestApp.rows(activity).map { background(it) })
        assertEquals("2:05", TestApp.text(activity, R.id.tv_audio_length))
        assertEquals("0:02", TestApp.text(activity, R.id.tv_audio_time_stamp))

        // The first tap pauses, so 3000 ms later the position still reads 0:02. The second tap
        // resumes, and 1000 ms more give 2.5 + 1 = 3.5 s, which shows as 0:03.
        TestApp.tap(activity, R.id.bt_play_audio)
        TestApp.advance(3000)
        assertEquals("0:02", TestApp.text(activity, R.id.tv_audio_time_stamp))
        TestApp.tap(activity, R.id.bt_play_audio)
        TestApp.advance(1000)
        assertEquals("0:03", TestApp.text(activity, R.id.tv_audio_time_stamp))

        // Tapping another row switches playback to a (65000 ms = 1:05), and the highlight moves to
        // row 0.
        TestApp.rows(activity)[0].performClick()
        TestApp.idle()
        assertEquals("1:05", TestApp.text(activity, R.id.tv_audio_length))
        assertEquals(listOf(accent, Color.TRANSPARENT), TestApp.rows(activity).map { background(it) })

        TestApp.tap(activity, R.id.bt_close)
        assertTrue(TestApp.shown(activity, R.id.cl_record) && !TestApp.shown(activity, R.id.cl_play))
    }

    @Test
    fun lengthInMinutesStopRewindsAndSeekMovesPlayer() {
        TestApp.recording("long.mp3", 3725000)
        val activity = TestApp.start()
        TestApp.rows(activity)[0].performClick()
        TestApp.advance(2500)
        // 3725000 ms is shown as 62:05, in minutes with no hours part.
        assertEquals("62:05", TestApp.text(activity, R.id.tv_audio_length))

        // Robolectric's player moves to a seek's position only once the seek completes (a
        // device reports it at once), so the rewind shows when playing again.
        TestApp.tap(activity, R.id.bt_stop_audio)
        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        assertEquals(0, seekBar.progress)
        TestApp.tap(activity, R.id.bt_play_audio)
        TestApp.advance(1500)
        assertEquals("0:01", TestApp.text(activity, R.id.tv_audio_time_stamp))
        TestApp.tap(activity, R.id.bt_stop_audio)

        // Half of the 3725000 ms range is about 1862500. The window of 1800000 to 1920000 allows
        // for the pixel rounding of the drag and the 1000 ms played after it.
        drag(seekBar, 0.5f)
        TestApp.tap(activity, R.id.bt_play_audio)
        TestApp.advance(1000)
        assertTrue(seekBar.progress in 1_800_000..1_920_000)
        assertTrue(TestApp.text(activity, R.id.tv_audio_time_stamp).startsWith("31:"))
    }

    @Test
    fun highlightStaysOnThePlayedRowWhenScrolled() {
        // Thirty rows, r10 to r39, are enough that scrolling takes the first row off screen, as
        // the next assertion expects.
        for (i in 10..39) TestApp.recording("r$i.mp3", 1000)
        val activity = TestApp.start()
        val accent = ContextCompat.getColor(activity, R.color.colorAccent)
        TestApp.rows(activity)[0].performClick()
        TestApp.idle()

        val list = activity.findViewById<RecyclerView>(R.id.rv_record_list)
        repeat(30) { list.scrollBy(0, 100); TestApp.idle() }
        // Once the played row is scrolled away, no visible row may carry the accent, so a reused
        // row view must not keep the highlight.
        assertTrue(TestApp.rows(activity).none { background(it) == accent })
        repeat(30) { list.scrollBy(0, -100); TestApp.idle() }
        assertEquals(accent, background(TestApp.rows(activity)[0]))
    }

    @Test
    fun playingToTheEndThenClosingTheApp() {
        TestApp.recording("a.mp3", 2000)
        val activity = TestApp.start()
        TestApp.rows(activity)[0].performClick()
        // 3000 ms runs past the 2000 ms length, so playback has ended and the button shows the
        // play icon again.
        TestApp.advance(3000)
        assertEquals(R.drawable.baseline_play_circle_filled_white_white_48,
            shadowOf(activity.findViewById<ImageButton>(R.id.bt_play_audio).drawable).createdFromResId)

        // Backs out and destroys the activity, then still lets 1000 ms pass on the looper. Any
        // work posted earlier therefore runs against a destroyed activity, and the test passes
        // only if nothing throws.
        activity.onBackPressed()
        TestApp.controller.pause().stop().destroy()
        TestApp.advance(1000)
    }
}
