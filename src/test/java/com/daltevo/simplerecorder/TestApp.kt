/*
 * Writes test recordings into SR and registers their lengths with the media metadata and media
 * player shadows, standing in for real audio. start grants the app's three permissions, builds
 * MainActivity and keeps its controller for later lifecycle steps. The remaining helpers read and
 * drive the screen. Each action is followed by idle so that posted work runs before the next
 * check.
 */
package com.daltevo.simplerecorder

import android.Manifest
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Test helpers: the host's part (files, media lengths, permissions) and what the screen shows. */
object TestApp {
    /**
     * Getters, so each test gets the current application and storage after Robolectric resets them
     * between tests.
     */
    val context get() = RuntimeEnvironment.getApplication()
    val folder get() = File(Environment.getExternalStorageDirectory(), "SR")

    /** An audio file in SR whose length the host's media shadows know. */
    fun recording(fileName: String, millis: Int, modified: Long = System.currentTimeMillis()): File {
        folder.mkdirs()
        val file = File(folder, fileName)
        // Sixteen zero bytes: lengths come only from the shadows, never from the file's content.
        file.writeBytes(ByteArray(16))
        // Sets the modification time that the oldest-first sort uses.
        file.setLastModified(modified)
        // Both shadows are keyed by the path, so any later read of that path gets millis, even for
        // a file moved there afterwards.
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath,
            MediaMetadataRetriever.METADATA_KEY_DURATION, millis.toString())
        // The second MediaInfo value, 0, is the preparation delay, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(file.absolutePath)),
            ShadowMediaPlayer.MediaInfo(millis, 0))
        return file
    }

    /** Drives the activity that start() began: rotation, closing. */
    lateinit var controller: ActivityController<MainActivity>

    /** Starts the app with its permissions already granted. */
    fun start(): MainActivity {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // setup runs the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /**
     * Runs every task that is due now on the main looper, without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the given time pass on the main looper's clock. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun shown(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A tap on a button of the dialog shown last. */
    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    fun tap(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** The action bar's options menu. */
    fun menu(activity: MainActivity) =
        activity.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu

    fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_record_list)
        // Only the row views the list has laid out, not every adapter item. Index 0 is the topmost
        // visible row.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun titles(activity: MainActivity) =
        rows(activity).map { it.findViewById<TextView>(R.id.tv_record_title).text.toString() }
}
