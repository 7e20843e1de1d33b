/*
 * Shows the elapsed recording time and a live amplitude display while the shared model says a
 * recording is running. The observer on isRecording starts two self-rescheduling runnables on
 * main-thread handlers: a clock that ticks every 500 ms and a visualizer that polls the recorder's
 * amplitude every 50 ms. startTime, lastTime and firstRun together keep paused time out of the
 * clock. The runnables use the views bound in onViewCreated, so they assume the view exists when a
 * recording starts.
 */
package com.daltevo.simplerecorder

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class FragmentRecord : Fragment() {

    /* MISC VARIABLES */
    private lateinit var model: SharedViewModel
    /**
     * Tells the first start apart from a resume, so startTime is set from scratch only once.
     */
    private var firstRun = true

    /* TIMER VARIABLES */
    private var startTime: Long = 0
    var timerHandler: Handler = Handler()
    /**
     * Time of the latest clock tick, used on resume to shift startTime past the paused span.
     */
    private var lastTime: Long = 0
    private var tvAudioDuration: TextView? = null

    /* VISUALIZER VARIABLES */
    var visualizerHandler: Handler = Handler()
    var visualizerView: VisualizerView? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Model: Shared value between recording and list fragments.
        this.activity?.let {
            model = ViewModelProviders.of(it).get(SharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Observer: value on 'is recording' state.
        // Starts or resumes the timer and visualizer when recording, stops the timer otherwise.
        model.isRecording.observe(this, object: Observer<Boolean> {
            override fun onChanged(isRecording: Boolean?) {
                // The !! throws if the model posts null.
                if(isRecording!!) {
                    // Timer config
                    if(firstRun) {
                        startTime = System.currentTimeMillis()
                        firstRun = false
                    } else {
                        // Example: the recording started at 1000, the last tick was at 5000 and it
                        // resumes at 8000. startTime becomes 1000 + 3000 = 4000, so the clock
                        // shows 4000 ms again, just as it did at the pause.
                        startTime += (System.currentTimeMillis() - lastTime)
                    }
                    timerHandler.post(timerRunnable)

                    // Visualizer execute
                    visualizerHandler.post(updateVisualizer)

                } else {
                    // Timer stop
                    timerHandler.removeCallbacks(timerRunnable)
                }
            }
        })

    }

    /* CHRONOMETER */
    private var timerRunnable: Runnable = object : Runnable {
        override fun run() {
            lastTime = System.currentTimeMillis()
            var timeInMilliseconds = (System.currentTimeMillis() - startTime)
            // Example: 125000 ms gives 125 s, which becomes 2 minutes and 5 seconds and is shown
            // as "2:05".
            var seconds = (timeInMilliseconds / 1000).toInt()
            val minutes = seconds / 60
            seconds %= 60
            tvAudioDuration!!.text = String.format("%d:%02d", minutes, seconds)
            // Reschedules itself, so the text lags real time by at most about half a second until
            // the observer removes the callback.
            timerHandler.postDelayed(this, 500)
        }
    }

    /* VISUALIZER */
    private var updateVisualizer: Runnable = object : Runnable {
        override fun run() {
            // Checks the model on each tick, so the loop ends by itself once recording stops,
            // clearing the display instead of posting again.
            if (model.getIsRecording()) {
                // MediaRecorder's maxAmplitude gives the peak since the previous call, so each 50
                // ms sample covers only the last interval.
                val amplitude = model.getMediaRecorder()!!.maxAmplitude
                visualizerView!!.addAmplitude(amplitude.toFloat())
                visualizerView!!.invalidate()
                visualizerHandler.postDelayed(this, 50)
            } else {
                visualizerView!!.clear()
                visualizerView!!.invalidate()
                visualizerHandler.removeCallbacks(this)
            }
        }
    }

    override fun onCreateView(   inflater: LayoutInflater,
                                 container: ViewGroup?,
                                 savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvAudioDuration = view.findViewById(R.id.tv_audio_duration)
        visualizerView = view.findViewById(R.id.visualizer)
    }
}
