/*
 * Checks recording from the list screen: starting, pausing and resuming with the on-screen timer,
 * saving under a chosen name, a name that is already taken, discarding, rotation, and a microphone
 * whose start fails. The shadowed MediaRecorder gives no audio bytes here, so recordedFile writes
 * some at the path the app keeps in its shared preferences. Later checks then see those bytes
 * moved or deleted.
 */
package com.daltevo.simplerecorder

import android.content.Context
import android.media.MediaRecorder
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** Jobs 5 (record), 6 (pause / resume), 7 (save) and 8 (discard). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daltevo.simplerecorder"])
class RecordingTest {
    /** The microphone's part: bytes at the path the app keeps for the recording in progress. */
    private fun recordedFile(activity: MainActivity): File {
        // Call this only after recording has started, so the app has stored its path under these
        // keys. The file gets "sound" so that a save can later be recognised by its content.
        val prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        return File(prefs.getString(activity.getString(R.string.prefs_file_path), "")!!).apply { writeText("sound") }
    }

    /** A microphone that another app holds: start fails as on a device. */
    @Implements(MediaRecorder::class)
    class BusyMicrophone : ShadowMediaRecorder() {
        /**
         * Throwing from start acts like a device whose microphone is held elsewhere. The test
         * using this shadow expects the app to stay on the list.
         */
        @Implementation
        public override fun start() = throw RuntimeException("start failed.")
    }

    /**
     * The elapsed-time text of the recording screen, in m:ss form.
     */
    private fun timer(activity: MainActivity) = TestApp.text(activity, R.id.tv_audio_duration)

    /**
     * Stop opens the naming dialog. Its save button must start disabled while the name field is
     * empty, and the name is typed before anything is pressed.
     */
    private fun nameDialog(activity: MainActivity, name: String): AlertDialog {
        TestApp.tap(activity, R.id.bt_stop_record)
        val dialog = TestApp.dialog()
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<EditText>(R.id.et_file_name)!!.setText(name)
        return dialog
    }

    @Test
    fun recordShowsRecordingScreen() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        TestApp.advance(3000)

        assertEquals(activity.getString(R.string.recording_title), activity.supportActionBar!!.title)
        // 3000 ms of recording shows as 0:03.
        assertEquals("0:03", timer(activity))
        assertTrue(activity.findViewById<VisualizerView>(R.id.visualizer).isShown)
        assertFalse(TestApp.menu(activity).findItem(R.id.menu_search).isVisible)
        assertFalse(TestApp.menu(activity).findItem(R.id.menu_sort).isVisible)
        assertTrue(TestApp.shown(activity, R.id.bt_stop_record) && TestApp.shown(activity, R.id.bt_close_record))
        val path = recordedFile(activity).path
        // The in-progress file sits directly in SR under a name made only of digits.
        assertTrue(path.matches(Regex(Regex.escape(TestApp.folder.path) + "/\\d+")))
        // The screen must stay on while recording.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun pauseStopsTimerAndResumeGoesOnWhereItStopped() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        // The first tap starts recording and the second pauses it after 2000 ms, so 5000 ms while
        // paused still leave 0:02.
        TestApp.advance(2000)
        TestApp.tap(activity, R.id.bt_start_record)
        TestApp.advance(5000)
        assertEquals("0:02", timer(activity))

        // The third tap resumes, and 2000 ms more give 2 + 2 = 4 s, shown as 0:04.
        TestApp.tap(activity, R.id.bt_start_record)
        TestApp.advance(2000)
        assertEquals("0:04", timer(activity))
    }

    @Test
    fun saveNamesTheRecordingAndListsIt() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        val recorded = recordedFile(activity)
        // Creating and then deleting talk.mp3 registers a length for that path with the media
        // shadows. The saved file, once moved there, then has a duration and can be listed.
        TestApp.recording("talk.mp3", 5000).delete()

        // Two spaces must keep save disabled, so a blank name counts as empty.
        val dialog = nameDialog(activity, "  ")
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<EditText>(R.id.et_file_name)!!.setText("talk")
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        TestApp.press(AlertDialog.BUTTON_POSITIVE)

        // Saving moves the bytes: the in-progress file is gone and talk.mp3 holds "sound".
        assertFalse(recorded.exists())
        assertEquals("sound", File(TestApp.folder, "talk.mp3").readText())
        assertEquals(activity.getString(R.string.files_list_title), activity.supportActionBar!!.title)
        assertEquals(listOf("talk"), TestApp.titles(activity))
    }

    @Test
    fun takenNameAsksFirst() {
        // An existing talk.mp3 makes that name taken.
        TestApp.recording("talk.mp3", 5000)
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        recordedFile(activity)

        // Saving under a taken name opens a second dialog. Its negative button returns to
        // recording, and the timer goes on, reaching 0:01 after 1000 ms.
        val first = nameDialog(activity, "talk")
        TestApp.press(AlertDialog.BUTTON_POSITIVE)
        val taken = TestApp.dialog()
        assertTrue(taken !== first)
        TestApp.press(AlertDialog.BUTTON_NEGATIVE)
        TestApp.advance(1000)
        assertEquals("0:01", timer(activity))

        nameDialog(activity, "talk")
        // The first positive press asks, and the second confirms replacing the old file. The list
        // then shows a single talk row.
        TestApp.press(AlertDialog.BUTTON_POSITIVE)
        TestApp.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("sound", File(TestApp.folder, "talk.mp3").readText())
        assertEquals(listOf("talk"), TestApp.titles(activity))
    }

    @Test
    fun discardByButtonDeletesAndBackKeyAsksToo() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        val recorded = recordedFile(activity)

        // Back while recording asks as well. The negative answer keeps the file, and the timer
        // keeps running.
        activity.onBackPressed()
        TestApp.idle()
        TestApp.press(AlertDialog.BUTTON_NEGATIVE)
        TestApp.advance(1000)
        assertEquals("0:01", timer(activity))
        assertTrue(recorded.exists())

        // Close followed by positive deletes the file and returns to the list, with the record
        // buttons hidden again.
        TestApp.tap(activity, R.id.bt_close_record)
        TestApp.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(recorded.exists())
        assertEquals(activity.getString(R.string.files_list_title), activity.supportActionBar!!.title)
        assertFalse(TestApp.shown(activity, R.id.bt_close_record))
    }

    @Test
    fun rotationKeepsTheRecordingGoing() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)
        val recorded = recordedFile(activity)
        TestApp.advance(2000)

        // The landscape qualifier plus configurationChange recreates the activity. 2000 ms before
        // and 2000 ms after give 0:04 on the new activity, so the timer and the file survive the
        // change.
        RuntimeEnvironment.setQualifiers("+land")
        val rotated = TestApp.controller.configurationChange().get()
        TestApp.advance(2000)
        assertEquals(activity.getString(R.string.recording_title), rotated.supportActionBar!!.title)
        assertEquals("0:04", timer(rotated))
        assertTrue(recorded.exists())
    }

    @Test
    @Config(shadows = [BusyMicrophone::class])
    fun busyMicrophoneLeavesNothingRecording() {
        val activity = TestApp.start()
        TestApp.tap(activity, R.id.bt_start_record)

        // A failed start must leave the list title and no stop button.
        assertEquals(activity.getString(R.string.files_list_title), activity.supportActionBar!!.title)
        assertFalse(TestApp.shown(activity, R.id.bt_stop_record))
    }
}
