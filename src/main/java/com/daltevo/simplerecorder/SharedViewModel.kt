/*
 * Keeps recorder state in one ViewModel so screens sharing it see the same values: the recording
 * list, search query, sort choice, active MediaRecorder, current file Uri and three status flags,
 * each held in a MutableLiveData. Getters return the value last set, or null before any set, with
 * the two exceptions noted below. Setters assign value directly, which LiveData only allows on the
 * main thread.
 */
package com.daltevo.simplerecorder

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment

class SharedViewModel : ViewModel() {
    val folderPath = Environment.getExternalStorageDirectory().absolutePath + "/SR"

    private val recordingList = MutableLiveData<ArrayList<RecordObject>>()
    fun setRecordingList(value: ArrayList<RecordObject>) {
        recordingList.value = value
    }
    fun getRecordingList(): ArrayList<RecordObject>? {
        return recordingList.value
    }

    val searchQuery = MutableLiveData<String>()
    fun setSearchQuery(value: String) {
        searchQuery.value = value
    }
    fun getCurrentSearchQuery(): String {
        // Before any query is set the value is null and toString gives the text "null".
        return searchQuery.value.toString()
    }

    val sortByValue = MutableLiveData<Int>()
    fun setSortByValue(value: Int) {
        sortByValue.value = value
    }
    fun getCurrentSortByValue(): Int? {
        return sortByValue.value
    }

    private val mediaRecorder = MutableLiveData<MediaRecorder>()
    fun setMediaRecorder(value: MediaRecorder) {
        mediaRecorder.value = value
    }
    fun getMediaRecorder(): MediaRecorder? {
        return mediaRecorder.value
    }

    private val filePath = MutableLiveData<Uri>()
    fun setFilePath(path: String) {
        filePath.value = Uri.parse(path)
    }
    fun getFilePath(): Uri? {
        return filePath.value
    }

    val isRecording = MutableLiveData<Boolean>()
    fun getIsRecording(): Boolean {
        // Reads false until a value has been set.
        return isRecording.value ?: false
    }
    fun setIsRecording(value: Boolean) {
        isRecording.value = value
    }

    val isOnRecordingScreen = MutableLiveData<Boolean>()
    fun setIsOnRecordingScreen(value: Boolean) {
        isOnRecordingScreen.value = value
    }

    val isAudioPlaying = MutableLiveData<Boolean>()
    fun setIsAudioPlaying(value: Boolean) {
        isAudioPlaying.value = value
    }
}
