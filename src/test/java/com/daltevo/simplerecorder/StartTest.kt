/*
 * Checks the first start. With permissions granted, the list fragment shows under the list title,
 * SR is created, and the file at the stored in-progress path is deleted. Refusing any of the three
 * requested permissions finishes the activity.
 */
package com.daltevo.simplerecorder

import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 1: start. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun grantedOpensListUnderTitleAndDeletesLeftover() {
        // A file in cache, with its path saved under the in-progress key, stands for a recording
        // that was left behind; start must remove it.
        val leftover = File(TestApp.context.cacheDir, "1700000000000").apply { writeText("x") }
        TestApp.context.getSharedPreferences(TestApp.context.getString(R.string.prefs_name), Context.MODE_PRIVATE)
            .edit().putString(TestApp.context.getString(R.string.prefs_file_path), leftover.path).commit()

        val activity = TestApp.start()

        assertEquals(activity.getString(R.string.files_list_title), activity.supportActionBar!!.title)
        assertTrue(TestApp.folder.isDirectory)
        assertFalse(leftover.exists())
        assertTrue(activity.supportFragmentManager
            .findFragmentByTag(activity.getString(R.string.frag_tag_audio_list)) is FragmentRecordList)
    }

    @Test
    fun refusedPermissionClosesTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3, request.requestedPermissions.size)

        // Only the first of the three permissions is granted. The two refusals must still close
        // the app.
        shadowOf(activity.application).grantPermissions(request.requestedPermissions[0])
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))

        assertTrue(activity.isFinishing)
    }
}
