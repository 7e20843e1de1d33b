/*
 * Records audio from the microphone and plays a chosen recording back, switching between a record
 * panel and a play panel. The shared view model's isAudioPlaying flag drives the switch: true
 * rebuilds the player from model.getFilePath() and starts it, false shows the record panel and
 * stops playback. A recording is written under a timestamp name in model.folderPath, can be
 * paused, resumed or discarded, and is then renamed to a user-chosen .mp3 name before the recorder
 * is released. During playback a handler reposts a runnable every 100 ms to move the seek bar, so
 * handler must be set in onViewCreated before anything plays.
 */
package com.daltevo.simplerecorder

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import java.io.File

class FragmentMediaControl : Fragment() {

    private var mediaPlayer: MediaPlayer? = null
    private var recorder: MediaRecorder? = null
    /**
     * Local flag meaning a recording session exists, from start until stopRecording; unlike
     * model.isRecording it stays true while paused, which lets the start button tell "pause or
     * resume" from "start new".
     */
    private var isRecording = false
    /**
     * Output path of the current recording under its temporary timestamp name; discardRecording
     * and renameFile both act on this path.
     */
    private var filePath = ""
    private lateinit var handler: Handler
    private lateinit var model: SharedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val a = activity
        if (a != null) {
            // Scoping to the activity gives this fragment the same SharedViewModel instance as the
            // activity's other fragments.
            model = ViewModelProviders.of(a).get(SharedViewModel::class.java)
            // LiveData delivers only while the fragment is at least started, which is after
            // onViewCreated, so the view and handler used by mediaPanelSetup already exist.
            model.isAudioPlaying.observe(this, Observer<Boolean> { t: Boolean? -> mediaPanelSetup(t!!) })
        } else { throw Exception("Invalid Activity") }
    }

    private fun mediaPanelSetup(isPlaying: Boolean) {
        if(isPlaying) {
            view!!.findViewById<ConstraintLayout>(R.id.cl_play).visibility = VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.cl_record).visibility = GONE
            audioSetup()
            playAudio()
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.cl_play).visibility = GONE
            view!!.findViewById<ConstraintLayout>(R.id.cl_record).visibility = VISIBLE
            // mediaPlayer stays null until the first playback, so the record panel can be shown
            // without touching a player.
            if (mediaPlayer != null)
                if(mediaPlayer!!.isPlaying)
                    stopAudio()
        }
    }

    /**
     * Keeps the screen awake while recording or playing; activity may be null after detaching, and
     * then nothing happens.
     */
    private fun setScreenLockFlag(keepScreenOn: Boolean) {
        if(keepScreenOn) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun startRecording() {
        model.setIsRecording(true)
        model.setIsOnRecordingScreen(true)
        view!!.findViewById<ImageButton>(R.id.bt_start_record).setImageResource(R.drawable.baseline_pause_circle_filled_white_48)
        view!!.findViewById<ImageButton>(R.id.bt_stop_record).visibility = VISIBLE
        view!!.findViewById<ImageButton>(R.id.bt_close_record).visibility = VISIBLE
        // For example, folderPath "/rec" and a clock of 1234 give "/rec/1234", with no extension
        // until renameFile adds one.
        filePath = "${model.folderPath}/${System.currentTimeMillis()}"
        val sharedPreferences = context!!.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putString(getString(R.string.prefs_file_path), filePath)
            apply()
        }

        // MediaRecorder requires the audio source and output format to be set before the output
        // file and encoder, so these setters must stay in this order.
        recorder = MediaRecorder()
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        recorder?.setOutputFile(filePath)
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

        // If prepare or start throws (start throws a RuntimeException when the microphone is
        // busy), the recorder is released and stopRecording undoes the model flags and buttons
        // set above.
        try {
            recorder?.prepare()
            recorder?.start()
            // The recorder reaches the model only after start succeeded.
            model.setMediaRecorder(recorder!!)
            setScreenLockFlag(true)
        } catch (e: Exception) {
            // prepare throws IOException or IllegalStateException, start a RuntimeException.
            e.printStackTrace()
            recorder?.release()
            recorder = null
            // With recorder already null, stopRecording skips stop and release and only resets
            // flags and buttons.
            stopRecording()
        }
    }

    private fun stopRecording() {
        isRecording = false
        model.setIsRecording(false)
        model.setIsOnRecordingScreen(false)
        view!!.findViewById<ImageButton>(R.id.bt_start_record).setImageResource(R.drawable.record_button)
        recorder?.stop()
        recorder?.release()
        recorder = null
        view!!.findViewById<ImageButton>(R.id.bt_stop_record).visibility = GONE
        view!!.findViewById<ImageButton>(R.id.bt_close_record).visibility = GONE
    }

    /**
     * Leaves the isRecording field true, so the next tap on the start button resumes instead of
     * starting a new file; recorder?.pause() does nothing when no recorder exists, as when onPause
     * calls this while idle.
     */
    internal fun pauseRecording() {
        setScreenLockFlag(false)
        model.setIsRecording(false)
        view!!.findViewById<ImageButton>(R.id.bt_start_record).setImageResource(R.drawable.record_button)
        recorder?.pause()
    }

    internal fun resumeRecording() {
        setScreenLockFlag(true)
        model.setIsRecording(true)
        view!!.findViewById<ImageButton>(R.id.bt_start_record).setImageResource(R.drawable.baseline_pause_circle_filled_white_48)
        recorder?.resume()
    }

    private fun discardRecording() {
        File(filePath).delete()
    }

    /**
     * Pauses first so the microphone isn't recording while the dialog is open; confirming stops
     * and releases the recorder before the file is deleted, and cancelling resumes.
     */
    fun discardDialog() {
        pauseRecording()
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.discard_file_title)
        builder.setMessage(R.string.discard_file_message)

        builder.setPositiveButton(R.string.discard_file) { _: DialogInterface, _: Int ->
            stopRecording()
            discardRecording()
        }
        builder.setNegativeButton(R.string.cancel_action) { _: DialogInterface, _: Int ->
            resumeRecording()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Releases any earlier player before creating a new one for the file the model selects.
     */
    private fun audioSetup() {
        // release() also stops the previous player.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(context, model.getFilePath())
        // When playback ends, resets the button and stops the seek bar updates; the player stays
        // at its end position.
        mediaPlayer!!.setOnCompletionListener {
            view!!.findViewById<ImageButton>(R.id.bt_play_audio).setImageResource(R.drawable.baseline_play_circle_filled_white_white_48)
            setScreenLockFlag(false)
            handler.removeCallbacks(seekBarRunnable)
        }
        view!!.findViewById<TextView>(R.id.tv_audio_length).text = durationStringFormat(mediaPlayer!!.duration)
        // Both the bar's max and its progress are in milliseconds, so progress can be set straight
        // from currentPosition.
        view!!.findViewById<SeekBar>(R.id.seek_bar).max = mediaPlayer!!.duration
        view!!.findViewById<SeekBar>(R.id.seek_bar).progress = 0
    }

    private fun playAudio() {
        setScreenLockFlag(true)
        view!!.findViewById<ImageButton>(R.id.bt_play_audio).setImageResource(R.drawable.baseline_pause_circle_filled_white_48)
        mediaPlayer!!.start()
        // seekBarRunnable reposts itself every 100 ms until removeCallbacks runs in pauseAudio,
        // stopAudio or at the end of the recording.
        handler.postDelayed(seekBarRunnable, 100)
    }

    private fun pauseAudio() {
        setScreenLockFlag(false)
        view!!.findViewById<ImageButton>(R.id.bt_play_audio).setImageResource(R.drawable.baseline_play_circle_filled_white_white_48)
        mediaPlayer!!.pause()
        handler.removeCallbacks(seekBarRunnable)
    }

    /**
     * Rewinds to the start and resets the bar and time label, which then shows "0:00".
     */
    private fun stopAudio() {
        pauseAudio()
        mediaPlayer!!.seekTo(0)
        view!!.findViewById<SeekBar>(R.id.seek_bar).progress = 0
        view!!.findViewById<TextView>(R.id.tv_audio_time_stamp).text = durationStringFormat(mediaPlayer!!.currentPosition)
        handler.removeCallbacks(seekBarRunnable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // First tap starts a session; later taps toggle pause and resume using model.isRecording.
        view.findViewById<ImageButton>(R.id.bt_start_record).setOnClickListener {
            if(isRecording) {
                // Pause or Resume recording
                if (model.isRecording.value!!)
                    pauseRecording()
                else
                    resumeRecording()
            } else {
                // Start recording
                isRecording = true
                startRecording()
            }
        }

        view.findViewById<ImageButton>(R.id.bt_close_record).setOnClickListener {
            discardDialog()
        }

        // Pauses recording while the user names the file; cancelling resumes it.
        view.findViewById<ImageButton>(R.id.bt_stop_record).setOnClickListener {
            pauseRecording()
            val inflater = requireActivity().layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_name_file, null)
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(R.string.name_file_title)
            builder.setView(dialogLayout)
            val editText: EditText = dialogLayout.findViewById(R.id.et_file_name)
            builder.setPositiveButton(R.string.name_file) { _: DialogInterface, _: Int ->
                val newFileName = editText.text.toString()
                // A name equal to an existing recording's title opens a second dialog whose
                // confirm still calls createFile with the same name.
                if (checkFileName(newFileName)) {
                    createFile(newFileName)
                } else {
                    val nameTakenBuilder = AlertDialog.Builder(context!!)
                    nameTakenBuilder.setTitle(R.string.name_taken_title)
                    nameTakenBuilder.setMessage(R.string.name_taken)
                    nameTakenBuilder.setPositiveButton(R.string.name_taken_action) { _: DialogInterface, _: Int ->
                        createFile(newFileName)
                    }
                    nameTakenBuilder.setNegativeButton(R.string.cancel_action) { _: DialogInterface, _: Int ->
                        resumeRecording()
                    }
                    val nameTakenDialog: AlertDialog = nameTakenBuilder.create()
                    nameTakenDialog.show()
                }
            }
            builder.setNegativeButton(R.string.cancel_action) { _: DialogInterface, _: Int ->
                resumeRecording()
            }

            val dialog: AlertDialog = builder.create()
            // The positive button is enabled only for non-blank names, so "" and "   " both leave
            // it disabled.
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.isEnabled = !s.isBlank()
                }
            })

            dialog.show()
            // AlertDialog.getButton returns the button only after show, so the initial disabling
            // has to follow dialog.show().
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isEnabled = false
        }

        // Created here on the main thread; playback methods and seekBarRunnable depend on it being
        // set.
        handler = Handler()

        view.findViewById<ImageButton>(R.id.bt_play_audio).setOnClickListener {
            if(mediaPlayer!!.isPlaying) pauseAudio() else playAudio()
        }

        view.findViewById<ImageButton>(R.id.bt_stop_audio).setOnClickListener {
            stopAudio()
        }

        // Setting the model flag to false makes the observer call mediaPanelSetup(false), which
        // shows the record panel again.
        view.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            stopAudio()
            model.setIsAudioPlaying(false)
        }

        view.findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(
            object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser separates drags from seekBarRunnable's own progress updates, so those
                // updates never seek the player.
                if (fromUser) {
                    mediaPlayer!!.seekTo(progress)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Copies the player position into the bar and time label, then schedules itself again after
     * 100 ms.
     */
    private val seekBarRunnable = object : Runnable {
        override fun run() {
            view!!.findViewById<SeekBar>(R.id.seek_bar).progress = mediaPlayer!!.currentPosition
            view!!.findViewById<TextView>(R.id.tv_audio_time_stamp).text = durationStringFormat(mediaPlayer!!.currentPosition)
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Exact, case-sensitive comparison against each recording's title; returns false on the first
     * match.
     */
    internal fun checkFileName(name: String): Boolean {
        for(rec in model.getRecordingList()!!) {
            if(name == rec.title) {
                return false
            }
        }
        return true
    }

    /**
     * A name the file can't take, e.g. one with a '/', leaves the recording paused under its
     * temporary name and tells the user, so it can be saved under another name.
     */
    internal fun createFile(name: String) {
        if (renameFile(name)) stopRecording()
        else Toast.makeText(context, R.string.name_invalid, Toast.LENGTH_LONG).show()
    }

    /**
     * For example, 125500 ms gives seconds 125 % 60 = 5 and minutes 2, so "2:05"; minutes don't
     * wrap, so 3725000 ms gives "62:05".
     */
    private fun durationStringFormat(d: Int): String {
        val seconds = (d / 1000) % 60
        val minutes = (d / 60000)
        return String.format("%d:%02d", minutes, seconds)
    }

    /**
     * The new name gets ".mp3": "memo" becomes folderPath/memo.mp3; the result is renameTo's,
     * false when the rename fails.
     */
    private fun renameFile(name: String): Boolean {
        val file = File(filePath)
        return file.renameTo(File("${model.folderPath}/$name.mp3"))
    }

    /**
     * Pauses playback when audio is playing; otherwise calls pauseRecording, which sets
     * model.isRecording to false even when nothing is recording.
     */
    override fun onPause() {
        if(mediaPlayer != null) {
            if(mediaPlayer!!.isPlaying) {
                pauseAudio()
            } else pauseRecording()
        } else pauseRecording()
        super.onPause()
    }
}
