/*
 * Shows an analog clock whose layout is picked by a numeric type given to newInstance, and drives
 * it through a ClockHelper that wraps the inflated ClockView. The type travels in the arguments
 * bundle to onCreate. onCreateView then inflates the matching layout and builds the helper.
 * onStart starts the clock, and onStop and onDestroyView stop it.
 */
package com.welsaro.screenlock.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.iigo.library.ClockHelper
import com.iigo.library.ClockView
import com.welsaro.screenlockpaid.R

/**
 * Fragment to show an analog clock; the layout is chosen by the "type" argument.
 */
class ClockViewFragment : Fragment() {
    private val tag = this::class.java.simpleName
    /**
     * Stays null when the fragment has no arguments.
     */
    private var type: Long? = null
    private var contentView: View? = null
    private var clockController: ClockHelper? = null

    companion object {
        @JvmStatic
        fun newInstance(type: Long): ClockViewFragment {
            val clockViewFragment = ClockViewFragment()
            clockViewFragment.arguments = Bundle().apply {
                putLong("type", type)
            }
            return clockViewFragment
        }
    }

    /**
     * Starting and stopping both depend on onCreateView having created clockController, and
     * onCreateView runs before onStart in the fragment lifecycle.
     */
    private fun startClock() {
        clockController!!.start()
    }

    private fun stopClock() {
        clockController!!.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            type = it.getLong("type")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only types 1 and 2 inflate a layout; the cast below needs a non-null view, so
        // newInstance must be given one of those two values.
        when (type) {
            1L -> {
                contentView = inflater.inflate(
                    R.layout.fragment_clock_view2,
                    container, false
                )
            }
            2L -> {
                contentView = inflater.inflate(
                    R.layout.fragment_clock_view3,
                    container, false
                )
            }
        }

        // Show analog clock.
        val clockView = contentView?.findViewById<View>(R.id.clockView) as ClockView
        clockController = ClockHelper(clockView)
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopClock()
    }

    override fun onStart() {
        super.onStart()
        startClock()
    }

    override fun onStop() {
        super.onStop()
        stopClock()
    }
}
