/*
 * Hosts the recorder app. It delays all setup until the audio and storage permissions are granted,
 * then links the activity-scoped shared model to the UI. A model observer swaps between the
 * recording and list fragments and updates the toolbar. The options menu sends search text and the
 * chosen sort order to the model, and the sort order is also saved in shared preferences. At
 * startup it restores the saved sort order, deletes a leftover temp recording and creates the
 * recordings folder. The back key acts on the tag of the fragment last opened.
 */
package com.daltevo.simplerecorder

import android.Manifest
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Matched in onRequestPermissionsResult to know which request the result belongs to.
     */
    private val requestPermissionCode = 200
    private val permissions = arrayOf<String>(
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                )
    private lateinit var model: SharedViewModel
    /**
     * Kept so the screen observer can hide or show menu items; it stays null until
     * onCreateOptionsMenu runs, hence the null checks.
     */
    private var menuAux: Menu? = null
    /**
     * The fragment last passed to openFragment; onBackPressed decides what to do from its tag.
     */
    private var currentFragment: Fragment? = null
    private var prefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // appStart runs here only when all three permissions are already held; otherwise it waits
        // for the permission result.
        if(!checkPermissions()) {
            Log.i("TAG", "Permission to record denied")
            requestPermissions(permissions, requestPermissionCode)
        } else {
            appStart()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun appStart() {
        // Scoped to this activity, so it is the same instance FragmentRecord gets through its
        // activity.
        model = ViewModelProviders.of(this).get(SharedViewModel::class.java)
        // Must be set before removeTempRecording and the sort read below, because both dereference
        // prefs with !!.
        prefs = this.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)

        // Remove leftover recordings.
        removeTempRecording()

        // Defaults to 0 when nothing is saved; the value is the index checked in the sort dialog,
        // where 0 is by name and 1 is by date.
        model.setSortByValue(prefs!!.getInt(getString(R.string.prefs_sort_by), 0))

        // Changes shown components according to current screen.
        model.isOnRecordingScreen.observe(this, object: Observer<Boolean> {
            override fun onChanged(isOnRecordingScreen: Boolean?) {
                // Hides the list-only controls and shows the recording fragment; the else branch
                // reverses this.
                if(isOnRecordingScreen!!) {

                    // Collapse search bar if any.
                    if(supportActionBar != null) {
                        supportActionBar!!.collapseActionView()
                    }

                    // Hide search and sort icons.
                    if (menuAux != null) menuAux!!.findItem(R.id.menu_search)?.setVisible(false)
                    if (menuAux != null) menuAux!!.findItem(R.id.menu_sort)?.setVisible(false)

                    // Set toolbar title.
                    if(supportActionBar != null) {
                        supportActionBar!!.title = getString(R.string.recording_title)
                    }

                    // Fragment transaction (list to record).
                    openFragment(
                        FragmentRecord(),
                        this@MainActivity.getText(R.string.frag_tag_recording).toString())

                } else {
                    // Display search and sort icons.
                    if (menuAux != null) menuAux!!.findItem(R.id.menu_search)?.setVisible(true)
                    if (menuAux != null) menuAux!!.findItem(R.id.menu_sort)?.setVisible(true)

                    // Set toolbar title.
                    if(supportActionBar != null) {
                        supportActionBar!!.title = getString(R.string.files_list_title)
                    }

                    // Fragment transaction (record to list).
                    openFragment(
                        FragmentRecordList(),
                        this@MainActivity.getText(R.string.frag_tag_audio_list).toString())
                }
            }
        })


        createFolder()
        // Registered observers receive this value once the activity is started, so the list
        // fragment is opened at launch.
        model.setIsOnRecordingScreen(false)
        // Starts with no filter.
        model.setSearchQuery("")

    }

    /* THIS CALLBACK WORKS AS A "ONCREATE" FOR THE MENU OPTIONS
     * A MENU ITEM CAN BE LINKED TO ANY LOGIC THANKS TO THE FUNCTION "ONOPTIONSITEMSELECTED" */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_menu, menu)
        // Stored for the screen observer, which may fire before or after the menu exists.
        menuAux = menu

        /* Search view: forwards each query change to the shared model. */
        val searchItem: MenuItem = menu!!.findItem(R.id.menu_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = getText(R.string.search_hint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(p0: String?): Boolean {
                // Returns true without doing anything, since onQueryTextChange already filters on
                // every keystroke.
                return true
            }
            override fun onQueryTextChange(query: String): Boolean {
                model.setSearchQuery(query)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sort -> {
                sortByDialog()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun sortByDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.sort_by_title)
        val sorts: Array<CharSequence> = arrayOf<CharSequence>(
            getString(R.string.sort_by_name),
            getString(R.string.sort_by_date)
        )
        // Preselects the current order; res is the clicked index in the same order as sorts, so
        // tapping "date" gives 1.
        builder.setSingleChoiceItems(sorts, model.getCurrentSortByValue()!!,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, res: Int) {
                    // Saved with apply, which writes in the background, so the next appStart
                    // restores the choice.
                    val editor = prefs!!.edit()
                    editor.putInt(getString(R.string.prefs_sort_by), res)
                    editor.apply()
                    model.setSortByValue(res)
                    dialog.dismiss()
                }
            })

        builder.create().show()
    }

    /**
     * mkdir creates only the last path element and returns false if the folder already exists or
     * its parent is missing; both outcomes are only logged.
     */
    private fun createFolder() {
        val root = model.folderPath
        val myDir = File(root)
        try {
            if (myDir.mkdir()) {
                Log.i("TAG", "Directory created")
            } else {
                Log.i("TAG", "Directory is not created")
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates currentFragment before committing, so onBackPressed sees the new tag right away.
     */
    private fun openFragment(fragment: Fragment, tag: String) {
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frag_content, fragment, tag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Returns false at the first permission not granted.
     */
    private fun checkPermissions(): Boolean {
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(this, perm)
                != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            requestPermissionCode -> {
                // Checks all permissions again instead of reading grantResults, so denying any one
                // of them closes the activity.
                if (!checkPermissions()) {
                    Log.i("TAG", "Permission has been denied by user")
                    finish() // Close app
                } else {
                    Log.i("TAG", "Permission has been granted by user")
                    appStart()
                }
            }
        }
    }

    /**
     * Handles back without calling super: on the list screen it closes the activity, and on the
     * recording screen it hands over to the media control fragment.
     */
    override fun onBackPressed() {
        if(currentFragment != null) {
            // Back event on List Fragment.
            if(this@MainActivity.getText(R.string.frag_tag_audio_list) == currentFragment?.tag) {
                finish()
            }

            // Back event on Recording Fragment.
            else
            if(this@MainActivity.getText(R.string.frag_tag_recording) == currentFragment?.tag) {
                // Looks up the control fragment in the frag_media_control container and lets it
                // ask whether to discard the recording.
                val fragControls = this.supportFragmentManager.findFragmentById(R.id.frag_media_control) as FragmentMediaControl
                fragControls.discardDialog()
            }
        }
    }

    private fun removeTempRecording() {
        // Reads the path saved under prefs_file_path and deletes that file if it is still on disk.
        val audioSavePath = prefs!!.getString(getString(R.string.prefs_file_path), "")
        val file = File(audioSavePath)
        if(file.exists()) {
            Log.i("TAG", "FILE EXISTS")
            file.delete()
        } else {
            Log.i("TAG", "FILE DOESN'T EXISTS")
        }
    }
}
