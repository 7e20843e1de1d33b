package com.daltevo.simplerecorder

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Jobs 5 (record), 6 (pause / resume), 7 (save) and 8 (discard). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daltevo.simplerecorder"])
class RecordingTest {
    private fun pass(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The microphone's part: bytes at the path the app keeps for the recording in progress. */
    private fun recordedFile(activity: MainActivity): File {
        val prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        return File(prefs.getString(activity.getString(R.string.prefs_file_path), "")!!).apply { writeText("sound") }
    }

    private fun timer(activity: MainActivity) = activity.findViewById<TextView>(R.id.tv_audio_duration).text.toString()

    private fun shown(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun nameDialog(activity: MainActivity, name: String): AlertDialog {
        TestApp.tap(activity, R.id.bt_stop_record)
        val dialog = dialog()
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<EditText>(R.id.et_file_name)!!.setText(name)
        return dialog
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        TestApp.idle()
    }

    @Test
    fun recordShowsRecordingScreen() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        pass(3)

        assertEquals(activity.getString(R.string.recording_title), activity.supportActionBar!!.title)
        assertEquals("0:03", timer(activity))
        assertTrue(activity.findViewById<VisualizerView>(R.id.visualizer).isShown)
        assertFalse(TestApp.menu(activity).findItem(R.id.menu_search).isVisible)
        assertFalse(TestApp.menu(activity).findItem(R.id.menu_sort).isVisible)
        assertTrue(shown(activity, R.id.bt_stop_record) && shown(activity, R.id.bt_close_record))
        val path = recordedFile(activity).path
        assertTrue(path.matches(Regex(Regex.escape(TestApp.folder.path) + "/\\d+")))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun pauseStopsTimerAndResumeGoesOnWhereItStopped() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        pass(2)
        TestApp.tap(activity, R.id.bt_start_record)
        pass(5)
        assertEquals("0:02", timer(activity))

        TestApp.tap(activity, R.id.bt_start_record)
        pass(2)
        assertEquals("0:04", timer(activity))
    }

    @Test
    fun saveNamesTheRecordingAndListsIt() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        val recorded = recordedFile(activity)
        TestApp.recording("talk.mp3", 5000).delete()

        val dialog = nameDialog(activity, "  ")
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<EditText>(R.id.et_file_name)!!.setText("talk")
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        press(dialog, AlertDialog.BUTTON_POSITIVE)

        assertFalse(recorded.exists())
        assertEquals("sound", File(TestApp.folder, "talk.mp3").readText())
        assertEquals(activity.getString(R.string.files_list_title), activity.supportActionBar!!.title)
        assertEquals(listOf("talk"), TestApp.titles(activity))
    }

    @Test
    fun takenNameAsksFirst() {
        TestApp.recording("talk.mp3", 5000)
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        recordedFile(activity)

        val first = nameDialog(activity, "talk")
        press(first, AlertDialog.BUTTON_POSITIVE)
        val taken = dialog()
        assertTrue(taken !== first)
        press(taken, AlertDialog.BUTTON_NEGATIVE)
        pass(1)
        assertEquals("0:01", timer(activity))

        press(nameDialog(activity, "talk"), AlertDialog.BUTTON_POSITIVE)
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("sound", File(TestApp.folder, "talk.mp3").readText())
        assertEquals(listOf("talk"), TestApp.titles(activity))
    }

    @Test
    fun discardByButtonDeletesAndBackKeyAsksToo() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        val recorded = recordedFile(activity)

        activity.onBackPressed()
        TestApp.idle()
        press(dialog(), AlertDialog.BUTTON_NEGATIVE)
        pass(1)
        assertEquals("0:01", timer(activity))
        assertTrue(recorded.exists())

        TestApp.tap(activity, R.id.bt_close_record)
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertFalse(recorded.exists())
        assertEquals(activity.getString(R.string.files_list_title), activity.supportActionBar!!.title)
        assertFalse(shown(activity, R.id.bt_close_record))
    }
}
