/*
 * Checks the record list screen: which files in SR become rows, the empty-list text, filtering
 * through the search action view, the sort dialog and its remembered choice, and that back closes
 * the activity. Each test writes its files through TestApp.recording before calling TestApp.start,
 * so the files exist before the list is built.
 */
package com.daltevo.simplerecorder

import android.support.v7.widget.SearchView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Jobs 2 (list), 3 (search), 4 (sort) and 15 (back on the list). */
@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    /**
     * Expanding the item first creates its SearchView. The query is set without submitting, so
     * only text changes drive the filter. The idle call lets the filtered list lay out before
     * titles are read.
     */
    private fun search(activity: MainActivity, text: String) {
        val item = TestApp.menu(activity).findItem(R.id.menu_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(text, false)
        TestApp.idle()
    }

    /**
     * Opens the sort dialog from the menu and clicks the choice at index. As the sort test shows,
     * index 0 gives name order and index 1 gives oldest-modified first.
     */
    private fun sortBy(activity: MainActivity, index: Int) {
        TestApp.menu(activity).performIdentifierAction(R.id.menu_sort, 0)
        TestApp.idle()
        val dialog = TestApp.dialog()
        dialog.listView.performItemClick(null, index, index.toLong())
        TestApp.idle()
    }

    @Test
    fun listsAudioFilesWithDateAndDuration() {
        // Only interview.mp3 should become a row. notes.txt is not audio, and broken.mp3 has no
        // duration known to the media shadows.
        TestApp.recording("interview.mp3", 3725000)
        File(TestApp.folder, "notes.txt").writeText("not audio")
        File(TestApp.folder, "broken.mp3").writeText("no length to read")

        val activity = TestApp.start()

        val rows = TestApp.rows(activity)
        assertEquals(listOf("interview"), TestApp.titles(activity))
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s and shows as 01:02:05.
        assertEquals("01:02:05", rows[0].findViewById<TextView>(R.id.tv_record_duration).text.toString())
        assertTrue(rows[0].findViewById<TextView>(R.id.tv_record_date).text.isNotEmpty())
        assertTrue(!TestApp.shown(activity, R.id.tv_no_files))
    }

    @Test
    fun noFilesTextWhenFolderEmptyOrNothingMatches() {
        val empty = TestApp.start()
        assertTrue(TestApp.shown(empty, R.id.tv_no_files))

        TestApp.recording("meeting.mp3", 1000)
        val activity = TestApp.start()
        // "zzz" matches no title, so the empty text shows even though the folder holds a file.
        search(activity, "zzz")
        assertTrue(TestApp.shown(activity, R.id.tv_no_files))
        assertEquals(emptyList<String>(), TestApp.titles(activity))
    }

    @Test
    fun searchKeepsRowsContainingText() {
        TestApp.recording("team meeting.mp3", 1000)
        TestApp.recording("lecture.mp3", 1000)
        TestApp.recording("meeting notes.m4a", 1000)
        val activity = TestApp.start()

        search(activity, "meet")

        // Matching finds the text anywhere in the title and includes .m4a files. The kept rows
        // stay in name order, and lecture is dropped.
        assertEquals(listOf("meeting notes", "team meeting"), TestApp.titles(activity))
    }

    @Test
    fun sortChoiceReordersAndIsKeptForNextStart() {
        // Modified times run b, c, a from oldest to newest while names run a, b, c, so the two
        // sort orders give different lists.
        TestApp.recording("b.mp3", 1000, 1_000_000_000_000)
        TestApp.recording("c.mp3", 1000, 1_100_000_000_000)
        TestApp.recording("a.mp3", 1000, 1_200_000_000_000)
        val activity = TestApp.start()
        assertEquals(listOf("a", "b", "c"), TestApp.titles(activity))

        sortBy(activity, 1)
        assertEquals(listOf("b", "c", "a"), TestApp.titles(activity))
        sortBy(activity, 0)
        assertEquals(listOf("a", "b", "c"), TestApp.titles(activity))
        sortBy(activity, 1)

        // A fresh start keeps the last choice, oldest first.
        assertEquals(listOf("b", "c", "a"), TestApp.titles(TestApp.start()))
    }

    @Test
    fun backOnListClosesApp() {
        val activity = TestApp.start()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
