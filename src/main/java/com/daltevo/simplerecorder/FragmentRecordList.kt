/*
 * Shows the audio recordings found in the shared view model's folder as a list and lets the user
 * play, select, rename, delete and share them. readFolder scans the folder and keeps audio files
 * whose name contains the search text, and setupRecyclerView sorts them and hands them to a fresh
 * RecordListAdapter; playback stopping, a new sort order, new search text and each file operation
 * all rerun that path. The adapter calls back through RecordItem: a long click opens a contextual
 * action mode, and selectFile toggles entries in selectedFiles, which the adapter and the
 * action-mode menu both read. Ending the action mode clears the selection and rebuilds the list,
 * unless the view is being torn down, as tracked by isFragFinish.
 */
package com.daltevo.simplerecorder

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

class FragmentRecordList : Fragment(), RecordListAdapter.RecordItem {

    private var fragmentView: View? = null

    /**
     * The selection shared with the adapter; it is cleared whenever the action mode ends.
     */
    override val selectedFiles = ArrayList<RecordObject>()

    private lateinit var model: SharedViewModel

    /**
     * Replaced with a new list on every readFolder call, so references to the old list do not see
     * later scans.
     */
    private var recordings = ArrayList<RecordObject>()

    var mActionMode: ActionMode? = null

    /**
     * Set in onDestroyView so that ending the action mode does not rebuild a list whose view is
     * gone, because setupRecyclerView reads view!!.
     */
    var isFragFinish = false

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater: MenuInflater = mode.menuInflater

            inflater.inflate(R.menu.context_menu, menu)

            return true
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false // Return false if nothing is done.
        }

        // Called when the user selects a contextual menu item.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.menu_delete -> {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setTitle(R.string.delete_file_title)
                    builder.setMessage(R.string.delete_file_message)
                    // Finishing the mode after deleting clears the selection and rebuilds the list
                    // through onDestroyActionMode.
                    builder.setPositiveButton(R.string.delete_file, DialogInterface.OnClickListener { di, i ->
                        deleteSelectedFiles()
                        model.setIsAudioPlaying(false)
                        mode.finish()
                    })

                    builder.setNegativeButton(R.string.cancel_action, DialogInterface.OnClickListener { di, i ->

                    })

                    val dialog = builder.create()
                    dialog.show()

                    return true
                }
                R.id.menu_rename -> {
                    // Rename is enabled only while exactly one file is selected (see selectFile),
                    // so index 0 is the file to rename.
                    renameFile(selectedFiles[0])
                    return true
                }
                R.id.menu_select_all -> {
                    selectAllFiles()
                    setSelectAllIcon()
                    return true
                }
                R.id.menu_share -> {
                    shareFile()
                    mode.finish()
                    return true
                }
                else -> return false
            }
        }

        // Called when the user exits the action mode.
        override fun onDestroyActionMode(mode: ActionMode) {
            mActionMode = null
            selectedFiles.clear()

            if (!isFragFinish) {
                setupRecyclerView(false)
            }
        }
    }

    /**
     * The path is set before the playing flag, so anything reacting to the flag already finds the
     * new path.
     */
    override fun playRecord(path: String) {
        model.setFilePath(path)
        model.setIsAudioPlaying(true)
    }

    override fun closeRecord() {
        model.setIsAudioPlaying(false)
    }

    override fun longClick(view: View) {
        // A second long click while the mode is open does not start another mode.
        if (mActionMode == null) {
            mActionMode = activity?.startActionMode(actionModeCallback)
        }
    }

    override fun selectFile(item: RecordObject) {
        if (selectedFiles.contains(item)) {
            selectedFiles.remove(item)
        } else {
            selectedFiles.add(item)
        }

        if (mActionMode != null)
            // With 3 files selected the title reads "3" followed by the plural text; exactly 1
            // uses the singular text, and 0 uses the plural form.
            if (selectedFiles.size != 1) {
                mActionMode!!.title = "${selectedFiles.size} ${getText(R.string.file_selected)}"
            } else {
                mActionMode!!.title = getText(R.string.file_selected_single)
            }

        val renameItem = mActionMode!!.menu.findItem(R.id.menu_rename)
        renameItem.isEnabled = selectedFiles.size == 1

        setSelectAllIcon()
    }

    override fun renameFile(item: RecordObject) {
        val inflater = requireActivity().layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_name_file, null)
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.rename_file_title)
        builder.setView(dialogLayout)
        val editText = dialogLayout.findViewById<EditText>(R.id.et_file_name)

        builder.setPositiveButton(R.string.rename_file, DialogInterface.OnClickListener { di, i ->

            val newName = editText.text.toString()

            // The new name always gets the .mp3 extension and goes in the model's folder, whatever
            // the extension of the original file.
            val newRecordingNamePath = "${model.folderPath}/$newName.mp3"

            val origin = File(item.path)
            val dest = File(newRecordingNamePath)
            // An existing file under the new name is kept: the rename is refused.
            if (dest.exists()) {
                Toast.makeText(context, R.string.name_taken, Toast.LENGTH_LONG).show()
            } else origin.renameTo(dest)

            // Finishing the mode rebuilds the list, so the renamed file shows under its new name.
            mActionMode!!.finish()
        })

        builder.setNegativeButton(R.string.cancel_action, DialogInterface.OnClickListener { di, i ->

        })

        val dialog = builder.create()

        // The positive button stays off while the text is blank or only whitespace, so an empty
        // name cannot be submitted.
        editText.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton.isEnabled = !s.isBlank()
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        dialog.show()

        // AlertDialog creates its buttons only when shown, so the OK button can be disabled only
        // after show(); it starts off because the field starts empty.
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = false
    }

    override fun shareFile() {
        val uris: ArrayList<Uri> = ArrayList()

        for (obj: RecordObject in selectedFiles){
            // The authority must match a FileProvider declared in the manifest; the content URIs
            // let other apps read files in private storage.
            uris.add(FileProvider.getUriForFile(context!!, "com.daltevo.simplerecorder.fileprovider", File(obj.path)))
        }

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = "audio/*"
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        // Without this flag the receiving app could not open the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_files_message)))
    }

    fun deleteSelectedFiles() {
        for (obj: RecordObject in selectedFiles) {
            val file = File(obj.path)
            file.delete()
        }
        // Rebuilding rereads the folder, so deleted files drop out of the list.
        setupRecyclerView(false)
    }

    fun selectAllFiles() {
        // Acts as a toggle: with 5 recordings and 3 selected it selects all 5; with all 5 selected
        // it clears the selection. With no recordings, 0 equals 0 and the selection is cleared.
        if (selectedFiles.size == recordings.size) {
            selectedFiles.clear()
            setupRecyclerView(false)
        } else {
            selectedFiles.clear()
            for (file in recordings) {
                selectedFiles.add(file)
            }
            // The flag tells the new adapter to draw every row as selected.
            setupRecyclerView(true)
        }

        if (selectedFiles.size != 1) {
            mActionMode!!.title = "${selectedFiles.size} ${getText(R.string.file_selected)}"
        } else {
            mActionMode!!.title = getText(R.string.file_selected_single)
        }
    }

    //Aggiorna icona menu contestuale a seconda del numero di file selezionati
    fun setSelectAllIcon() {
        // Zero is tested first, so an empty list with nothing selected shows the blank box instead
        // of the checked one.
        if (selectedFiles.size == 0) {
            mActionMode!!.menu.findItem(R.id.menu_select_all)
                .setIcon(R.drawable.baseline_check_box_outline_blank_white_24)
        } else if (selectedFiles.size == recordings.size) {
            mActionMode!!.menu.findItem(R.id.menu_select_all)
                .setIcon(R.drawable.baseline_check_box_white_24)
        } else {
            mActionMode!!.menu.findItem(R.id.menu_select_all)
                .setIcon(R.drawable.baseline_indeterminate_check_box_white_24)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set before finish() so the callback's onDestroyActionMode skips the rebuild.
        isFragFinish = true
        mActionMode?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so other fragments of the same activity share this model;
        // without an activity the fragment throws.
        model = activity?.run {
            ViewModelProviders.of(this).get(SharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragmentView = inflater.inflate(R.layout.fragment_record_list, container, false)
        // A view made again after onDestroyView can be rebuilt once more.
        isFragFinish = false

        // Playback ending triggers a rebuild, which picks up new recordings and clears the row
        // that was playing.
        model.isAudioPlaying.observe(this, Observer {
            if (!it!!) {
                setupRecyclerView(false)
            }
        })

        model.sortByValue.observe(this, Observer {
            setupRecyclerView(false)
        })

        model.searchQuery.observe(this, Observer {
            setupRecyclerView(false)
        })

        // Publishes false so that the isAudioPlaying observer above builds the list.
        model.setIsAudioPlaying(false)

        return fragmentView
    }

    private fun sortRecordings(){
        // 1 sorts by date and 0 by name; any other value, or no value, keeps the order listFiles
        // returned.
        when (model.sortByValue.value) {
            1 -> {
                sortByDate()
            }
            0 -> {
                sortByName()
            }
        }
    }

    //Ordina la lista dei registrati in base al nome
    private fun sortByName(){
        if (recordings.size > 1) {
            recordings.sortWith(Comparator { o1: RecordObject, o2: RecordObject ->
                compareValues(
                    o1.title,
                    o2.title
                )
            })
        }
    }

    //Ordina la lista dei registrati in base alla data di creazione
    private fun sortByDate(){
        if (recordings.size > 1) {
            // Ascending, so the oldest recording comes first.
            recordings.sortWith(Comparator { o1: RecordObject, o2: RecordObject ->
                compareValues(
                    o1.date,
                    o2.date
                )
            })
        }
    }

    //Configura la recycler view
    fun setupRecyclerView(allSelected: Boolean) {
        val progressCircle = view!!.findViewById<ProgressBar>(R.id.progress_circular)
        progressCircle.visibility = View.VISIBLE

        readFolder()

        val recyclerView = fragmentView!!.findViewById<RecyclerView>(R.id.rv_record_list)
        // A new layout manager and adapter are created on each call, so the list reflects the
        // current folder, sort and selection state.
        recyclerView.layoutManager = LinearLayoutManager(activity)

        sortRecordings()

        recyclerView.adapter = RecordListAdapter(
            recordings,
            context!!,
            this,
            allSelected,
            mActionMode != null
        )

        progressCircle.visibility = View.INVISIBLE
    }

    //Ottieni la durata del file nel formato hh:mm:ss
    // Returns null when the length can't be read, as for a corrupt or partly written file:
    // setDataSource throws or the duration is missing.
    private fun getFileDuration(path: String): String? {
        val uri = Uri.parse(path)

        val mmr = MediaMetadataRetriever()
        val durationStr = try {
            mmr.setDataSource(context, uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } catch (e: RuntimeException) {
            null
        } finally {
            mmr.release()
        }
        if (durationStr == null) return null

        // Example: 3725000 ms gives 1 hour, then 62 minutes minus 60 gives 2, then 3725 seconds
        // minus 62 times 60 gives 5, formatted "01:02:05".
        val millis = Integer.parseInt(durationStr).toLong()

        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )
    }

    //Legge il contenuto della cartella
    private fun readFolder() {
        val selectedFolder = model.folderPath
        val directory = File(selectedFolder)
        // listFiles returns null when the path is not a directory or cannot be read; that case is
        // handled like an empty folder.
        val files = directory.listFiles()

        recordings = ArrayList()

        if (files != null && files.isNotEmpty()) {
            for (i in files.indices) {
                val mimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(files[i].extension)

                // The match is a case-sensitive substring test on the name without its extension.
                if (files[i].nameWithoutExtension.contains(model.getCurrentSearchQuery())) {
                    // The type is inferred from the file extension only, so files with an unknown
                    // or non-audio extension are left out, and so are files whose length can't be
                    // read.
                    if (mimeType != null && mimeType.contains("audio")) {

                        val path = files[i].absolutePath

                        recordings.add(
                            RecordObject(
                                files[i].nameWithoutExtension,
                                path,
                                Date(files[i].lastModified()),
                                getFileDuration(path) ?: continue
                            )
                        )
                    }
                }

            }
            if (recordings.isEmpty()) {
                fragmentView!!.findViewById<TextView>(R.id.tv_no_files).visibility = View.VISIBLE
            } else {
                fragmentView!!.findViewById<TextView>(R.id.tv_no_files).visibility = View.INVISIBLE
            }
        } else {

            fragmentView!!.findViewById<TextView>(R.id.tv_no_files).visibility = View.VISIBLE

        }

        // The model receives the filtered list before sorting; sortRecordings then reorders this
        // same list in place.
        model.setRecordingList(recordings)
    }
}
