/*
 * Starts MainActivity under Robolectric with native graphics, so the screen can be drawn to a real
 * bitmap. It grants exactly the permissions the activity asked for and replays the result callback
 * as a user tapping Allow would. It then prints the title, the empty-list text when it shows, and
 * each row's title, date and duration. Last, it saves the whole window as a PNG.
 */
package com.daltevo.simplerecorder

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start, not a test: runs MainActivity as a phone would, answers its permission request as a
 * user tapping Allow, prints the screen and saves a picture of it as target/screen.png.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's own pending request supplies both the permission list and the request
        // code. The grant therefore follows whatever it asks for.
        val request = shadowOf(activity).lastRequestedPermission
        // Granting on the application shadow first makes the app's later permission checks pass.
        // The callback on the next line then tells the activity about the grant.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Runs the work the activity posted to the main looper in reply, so that the screen read
        // below is settled.
        TestApp.idle()

        println("Asked for: " + request.requestedPermissions.joinToString())
        println("Title: " + activity.supportActionBar!!.title)
        if (TestApp.shown(activity, R.id.tv_no_files)) println(TestApp.text(activity, R.id.tv_no_files))
        for (row in TestApp.rows(activity)) {
            println(listOf(R.id.tv_record_title, R.id.tv_record_date, R.id.tv_record_duration)
                .joinToString("  ") { row.findViewById<TextView>(it).text })
        }

        val root = activity.window.decorView
        // The bitmap takes its size from the decor view as laid out by setup.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + png.absolutePath)
    }
}
