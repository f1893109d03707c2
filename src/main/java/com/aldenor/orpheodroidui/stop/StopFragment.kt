/*
 * Fragment that shows one stop's title and description, resolving the stop from its ARG_STOP_ID
 * argument against the current tour. It walks the tour's chaining properties to reach the next and
 * previous stops. StopFactory picks the fragment class from a stop's view type.
 */
package com.aldenor.orpheodroidui.stop

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R

open class StopFragment : Fragment(R.layout.stop_fragment) {
    private val manager = TourMLManager.getInstance()

    /**
     * Resolved again on every read, so it follows whatever tour is current.
     */
    val stop: Stop?
        get() = manager.getStopById(manager.currentTour, arguments?.getString("ARG_STOP_ID") ?: "")
    val isChainedStop: Boolean
        get() = arguments?.getBoolean("ARG_IS_CHAINED_STOP") == true
    val chainingStop: Stop?
        get() = manager.getStopById(manager.currentTour, manager.getProperty(stop, "chaining") ?: "")
    /**
     * The first stop whose chaining property names this one; it requires a loaded tour.
     */
    val previousChainingStop: Stop?
        get() = stop?.let { stop -> manager.currentTour!!.stops.firstOrNull { manager.getProperty(it, "chaining") == stop.id } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.stop_title)!!.text = stop?.title
        view.findViewById<TextView>(R.id.stop_description)!!.text = stop?.description
    }

    open fun preferredScreenOrientation() = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    open fun resume() {}
    open fun onPauseStop() {}
    open fun clear() {}
    open fun onBackPressed() {}
    open fun onKeyDown(keyCode: Int, event: KeyEvent?) = false

    /**
     * Call only when the chain exists, because a null neighbour throws here.
     */
    fun openNextStop() = openChainedStop(chainingStop!!)

    fun openPreviousStop() = openChainedStop(previousChainingStop!!)

    private fun openChainedStop(chainedStop: Stop) {
        startActivity(
            Intent(requireContext(), StopActivity::class.java)
                .putExtra("ARG_STOP_ID", chainedStop.id)
                .putExtra("ARG_IS_CHAINED_STOP", true)
        )
        // The host is finished, so chained stops replace one another rather than stacking.
        requireActivity().finish()
    }
}

object StopFactory {
    /**
     * An explicit type wins over the stop's own. For example, a null type with viewType audio
     * gives an AudioStopFragment, while type text gives a plain one.
     */
    fun stopFragment(context: Context, stop: Stop, type: String?): StopFragment =
        (if ((type ?: stop.viewType) == "audio") AudioStopFragment() else StopFragment()).apply {
            arguments = Bundle().apply { putString("ARG_STOP_ID", stop.id) }
        }
}
