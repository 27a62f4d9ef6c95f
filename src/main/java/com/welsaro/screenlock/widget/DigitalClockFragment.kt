/*
 * Shows a digital hour and minute readout that refreshes itself on the main thread. updateTime
 * writes the current hour, minute and AM/PM marker into the inflated layout and then reposts
 * tickRunnable. One call from onStart therefore keeps the loop running until stopTicking removes
 * the pending callback in onStop or onDestroyView.
 */
package com.welsaro.screenlock.widget

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.welsaro.screenlockpaid.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Fragment to show a digital clock.
 */
class DigitalClockFragment : Fragment() {
    private val tag = this::class.java.simpleName
    private var handler: Handler
    /**
     * Delay in milliseconds before tickRunnable runs again after each update.
     */
    private val updateIntervalMs = 5L

    // The inflated layout of this fragment
    private var rootView: View? = null
    private val tickRunnable: Runnable = Runnable { updateTime() }

    companion object {
        @JvmStatic
        fun newInstance(): DigitalClockFragment {
            return DigitalClockFragment()
        }
    }

    init {
        // The main looper makes updateTime run on the UI thread, where the TextViews may be
        // changed.
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Follows the system 24-hour setting: at 14:07 the 24-hour form shows "14" and "07" with the
     * marker hidden, while the 12-hour form shows "02", "07" and the locale's afternoon marker.
     */
    private fun updateTime() {
        val is24Hour = DateFormat.is24HourFormat(context)
        val now = Calendar.getInstance().time

        if (is24Hour) {
            (rootView?.findViewById<View>(R.id.hour) as TextView).text =
                SimpleDateFormat("HH", Locale.getDefault()).format(now)
            (rootView?.findViewById<View>(R.id.pm_am) as TextView).visibility = View.GONE
        } else {
            (rootView?.findViewById<View>(R.id.hour) as TextView).text =
                SimpleDateFormat("hh", Locale.getDefault()).format(now)
            (rootView?.findViewById<View>(R.id.pm_am) as TextView).visibility = View.VISIBLE
            (rootView?.findViewById<View>(R.id.pm_am) as TextView).text =
                SimpleDateFormat("a", Locale.getDefault()).format(now)
        }

        (rootView?.findViewById<View>(R.id.minute) as TextView).text =
            SimpleDateFormat("mm", Locale.getDefault()).format(now)

        // Each call schedules the next one, so the loop goes on until removeCallbacks drops the
        // pending post.
        handler.postDelayed(tickRunnable, updateIntervalMs)
    }

    private fun stopTicking() {
        // Removes any pending post, so no further update touches rootView after the fragment stops
        // or loses its view.
        handler.removeCallbacks(tickRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_clock_view1, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopTicking()
    }

    override fun onStart() {
        super.onStart()
        // Needs rootView from onCreateView, which runs earlier in the lifecycle; this first call
        // starts the self-reposting loop.
        updateTime()
    }

    override fun onStop() {
        super.onStop()
        stopTicking()
    }
}
