/*
 * Checks multi-selection on the list: a long press opens the list fragment's action mode and
 * checks that row, and later taps toggle checks. The mode's title, the rename item and the
 * select-all icon follow the count of checked rows. Its menu then deletes, renames or shares the
 * checked files. The helpers look up the fragment by its tag and read its mActionMode, so they
 * work only after start and, for mode, after a long press.
 */
package com.daltevo.simplerecorder

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 10 (select), 11 (select all), 12 (delete), 13 (rename) and 14 (share). */
@RunWith(RobolectricTestRunner::class)
class SelectionTest {
    /**
     * Set by start, which every test calls first.
     */
    private lateinit var activity: MainActivity

    private fun start(vararg names: String) {
        for (name in names) TestApp.recording("$name.mp3", 1000)
        activity = TestApp.start()
    }

    /**
     * A getter, so each read looks the fragment up afresh.
     */
    private val list get() = activity.supportFragmentManager
        .findFragmentByTag(activity.getString(R.string.frag_tag_audio_list)) as FragmentRecordList

    /**
     * Throws when no action mode is open. The delete test therefore reads mActionMode directly to
     * check that the mode has closed.
     */
    private val mode get() = list.mActionMode!!

    private fun longPress(row: Int) {
        TestApp.rows(activity)[row].performLongClick()
        TestApp.idle()
    }

    private fun tapRow(row: Int) {
        TestApp.rows(activity)[row].performClick()
        TestApp.idle()
    }

    private fun menuAction(id: Int) {
        mode.menu.performIdentifierAction(id, 0)
        TestApp.idle()
    }

    /**
     * One entry per visible row, true when that row's checkbox is ticked.
     */
    private fun checked() = TestApp.rows(activity).map { it.findViewById<CheckBox>(R.id.cb_select_recording).isChecked }

    /**
     * The resource the select-all icon was built from, which tells which of its three states is
     * showing.
     */
    private fun selectAllIcon() = shadowOf(mode.menu.findItem(R.id.menu_select_all).icon).createdFromResId

    @Test
    fun longPressSelectsAndTapsToggle() {
        start("a", "b", "c")
        longPress(0)
        // One checked row gives the single-file title and an enabled rename.
        assertEquals(listOf(true, false, false), checked())
        assertEquals(activity.getText(R.string.file_selected_single), mode.title)
        assertTrue(mode.menu.findItem(R.id.menu_rename).isEnabled)

        tapRow(2)
        assertEquals(listOf(true, false, true), checked())
        // Two checked rows give "2 " followed by the plural text, and rename becomes disabled.
        assertEquals("2 ${activity.getText(R.string.file_selected)}", mode.title.toString())
        assertFalse(mode.menu.findItem(R.id.menu_rename).isEnabled)
    }

    @Test
    fun selectAllIconShowsNoneSomeAll() {
        start("a", "b")
        longPress(0)
        // Some rows checked shows the indeterminate icon, and all checked shows the filled box.
        assertEquals(R.drawable.baseline_indeterminate_check_box_white_24, selectAllIcon())
        tapRow(1)
        assertEquals(R.drawable.baseline_check_box_white_24, selectAllIcon())
        tapRow(0); tapRow(1)
        // With none checked the icon is blank, and the mode stays open with a count of 0.
        assertEquals(R.drawable.baseline_check_box_outline_blank_white_24, selectAllIcon())
        assertEquals("0 ${activity.getText(R.string.file_selected)}", mode.title.toString())
    }

    @Test
    fun selectAllChecksEveryRowThenClears() {
        start("a", "b", "c")
        longPress(1)
        // With one row checked, select all checks all three rows.
        menuAction(R.id.menu_select_all)
        assertEquals(listOf(true, true, true), checked())
        assertEquals("3 ${activity.getText(R.string.file_selected)}", mode.title.toString())
        assertEquals(R.drawable.baseline_check_box_white_24, selectAllIcon())

        // Pressed again with every row checked, select all clears them all.
        menuAction(R.id.menu_select_all)
        assertEquals(listOf(false, false, false), checked())
        assertEquals(R.drawable.baseline_check_box_outline_blank_white_24, selectAllIcon())
    }

    @Test
    fun deleteAfterConfirmingAndCancelKeeps() {
        start("a", "b", "c")
        longPress(0)
        tapRow(2)
        // Rows a and c are checked. Cancel keeps all three, while confirm deletes both files from
        // SR and closes the action mode.
        menuAction(R.id.menu_delete)
        TestApp.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("a", "b", "c"), TestApp.titles(activity))

        menuAction(R.id.menu_delete)
        TestApp.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("b"), TestApp.titles(activity))
        assertEquals(listOf("b.mp3"), TestApp.folder.list()!!.toList())
        assertEquals(null, list.mActionMode)
    }

    @Test
    fun renameGivesTheFileTheNewName() {
        start("a", "b")
        // Registers a length for z.mp3 and then removes the file, so the renamed file lists with a
        // duration.
        TestApp.recording("z.mp3", 1000).delete()
        longPress(0)
        menuAction(R.id.menu_rename)
        // Renaming a to b, which already exists, shows the name-taken toast and changes nothing.
        TestApp.dialog().findViewById<EditText>(R.id.et_file_name)!!.setText("b")
        TestApp.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.name_taken), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a", "b"), TestApp.titles(activity))

        longPress(0)
        menuAction(R.id.menu_rename)
        val dialog = TestApp.dialog()
        // Save starts disabled and is enabled only once a usable new name is typed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<EditText>(R.id.et_file_name)!!.setText("z")
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        TestApp.press(AlertDialog.BUTTON_POSITIVE)

        assertTrue(File(TestApp.folder, "z.mp3").exists())
        // The renamed file is sorted again by name, so b comes before z.
        assertEquals(listOf("b", "z"), TestApp.titles(activity))
    }

    @Test
    fun shareOpensChooserWithContentUris() {
        start("a", "b", "c")
        longPress(0)
        tapRow(1)
        menuAction(R.id.menu_share)

        // Sharing starts a chooser that wraps ACTION_SEND_MULTIPLE for audio.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("audio/*", send.type)
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The intent holds one content URI per checked file, in row order, under the app's
        // FileProvider authority.
        assertEquals(listOf("a.mp3", "b.mp3"), uris.map { it.lastPathSegment })
        assertTrue(uris.all { it.scheme == "content" && it.authority == "com.daltevo.simplerecorder.fileprovider" })
    }
}
