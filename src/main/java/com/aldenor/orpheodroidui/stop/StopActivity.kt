/*
 * Hosts one tour stop: it reads a stop id from the launching intent, looks up the current tour and
 * that stop through TourMLManager, and places a StopFragment into the stop_content container.
 * Lifecycle, back-press and key events go first to the fragment and then to an optional strategy
 * object whose class name comes from a string resource. A broadcast on BROADCAST_ACTION_STOP
 * carries boolean flags that resume, pause or finish stop screens, and opening a stop sends a
 * pause broadcast to the others. The next/previous chaining banner is rebuilt from the fragment's
 * chaining stops on every resume.
 */
package com.aldenor.orpheodroidui.stop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidutils.ClassUtils

/**
 * A standard Stop Activity that can be overridden for each Scenario as needed. It hosts a custom
 * Stop Fragment in its content area, along with next/previous chaining buttons.
 */
open class StopActivity : NavigationViewActivity(), IStopActivity {
    /**
     * Null when the configured class cannot be created or is not an IBaseStopStrategy, because of
     * the safe cast; every lifecycle hook checks for null before forwarding.
     */
    protected var baseStopStrategy: IBaseStopStrategy? = null

    protected var tour: Tour? = null
    protected var stop: Stop? = null
    /**
     * Either created fresh in initActivity or, after recreation, looked up in the fragment
     * manager, which restores fragments it had already added.
     */
    protected var stopFragment: StopFragment? = null

    /**
     * Read from EXTRA_STOP_IS_INTRO; an intro stop shows a close button instead of back.
     */
    protected var isIntro = false

    private val receiverStop: BroadcastReceiver = object : BroadcastReceiver() {
        // A broadcast without a stop id extra applies to every registered stop screen; one whose
        // id is "A" applies only where this stop's id equals "A", ignoring case.
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcast not targeted, do nothing
            if (intent.hasExtra(BROADCAST_EXTRA_STOP_ID) && !intent.getStringExtra(
                    BROADCAST_EXTRA_STOP_ID
                ).equals(
                    stop?.id ?: "", ignoreCase = true
                )
            ) {
                return
            }

            // The flags are independent, so one broadcast can set several; they run in the order
            // resume, pause, finish.
            if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_RESUME, false)) {
                stopFragment?.resume()
            }
            if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_PAUSE, false)) {
                stopFragment?.onPauseStop()
            }
            if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_FINISH, false)) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        baseStopStrategy =
            ClassUtils.newInstanceFromClassName(resources.getString(R.string.class_base_stop_strategy)) as? IBaseStopStrategy

        // The theme has to be set before super.onCreate and before any layout is inflated, or the
        // views would not pick it up.
        if (intent.hasExtra(EXTRA_ACTIVITY_THEME)) {
            setTheme(intent.extras!!.getInt(EXTRA_ACTIVITY_THEME))
        }

        super.onCreate(savedInstanceState)
        // Strategy creation ran before super.onCreate, but its own onCreate runs only after the
        // base activity is set up.
        if (baseStopStrategy != null) {
            baseStopStrategy!!.onCreate(savedInstanceState)
        }
    }

    /**
     * The layout and navigation drawer are set up before the stop id check, so an intent without
     * an id still shows an empty shell with no fragment and no registered receiver.
     */
    override fun initActivity(application: Application, savedInstanceState: Bundle?) {
        setContentView(R.layout.stop_base)
        initNavigationView(R.id.navigation_view, R.id.drawer_layout)

        if (intent.extras == null || intent.extras!!.getString("ARG_STOP_ID") == null ||
            intent.extras!!.getString("ARG_STOP_ID")!!.isEmpty()
        ) {
            // Invalid extra; trying to create this activity without a stop ID
            return
        }

        // Defaults to false when the extra is missing.
        isIntro = intent.getBooleanExtra(EXTRA_STOP_IS_INTRO, false)

        // Setup the score action
        setupScoreAction()

        tour = TourMLManager.getInstance().currentTour
        stop = TourMLManager.getInstance().getStopById(tour,
            intent.extras!!.getString("ARG_STOP_ID")!!)
        // A null bundle means first creation; on recreation the fragment manager has already
        // re-added the fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            stopFragment = instantiateContentFragment()

            // Pass the activity extras to the Fragment arguments
            val extras = intent.extras
            if (extras != null) {
                // Extras are merged into the fragment's existing arguments bundle; if the fragment
                // has no arguments, nothing is passed.
                stopFragment?.arguments?.putAll(extras)
            }

            // Add the Stop Fragment
            if (stopFragment != null) {
                supportFragmentManager.beginTransaction().add(
                    R.id.stop_content,
                    stopFragment!!
                ).commit()
            }
        } else {
            stopFragment = supportFragmentManager.findFragmentById(R.id.stop_content) as? StopFragment
        }

        // Pause other audio source
        if (intent.extras?.getBoolean(EXTRA_STOP_PAUSE_AUDIO, true) == true) {
            // Pause any playing audio
            val intent = Intent(BROADCAST_ACTION_STOP)
            intent.putExtra(BROADCAST_ACTION_STOP_PAUSE, true)
            sendBroadcast(intent)
        }

        // A receiver is registered only when a stop id was present, which is why onDestroy
        // tolerates a missing registration.
        registerReceiver(receiverStop, IntentFilter(BROADCAST_ACTION_STOP))
        if (baseStopStrategy != null) {
            baseStopStrategy!!.initActivity(this, stopFragment, application, savedInstanceState)
        }
    }

    override fun updateBackButtonVisibility() {
        // Intro and chained stops replace the back arrow with a close button; every other stop
        // uses the base behaviour.
        if (isIntro || (stopFragment != null && stopFragment!!.isChainedStop)) {
            actionBar.displayBack(false)
            actionBar.displayClose(true)
        } else {
            super.updateBackButtonVisibility()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on resume and cleared on pause, so the manager points at this stop only while the
        // screen is in the foreground.
        TourMLManager.getInstance().currentStop = stop

        // When the resource flag is true, the manifest orientation is left untouched; otherwise
        // the fragment decides, and full-user rotation is used without a fragment.
        if (!resources.getBoolean(R.bool.stop_prefer_manifest_orientation)) {
            requestedOrientation = if (stopFragment != null) stopFragment!!.preferredScreenOrientation() else ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }

        setupChainingButtons()

        if (baseStopStrategy != null) {
            baseStopStrategy!!.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        TourMLManager.getInstance().currentStop = null
        if (baseStopStrategy != null) {
            baseStopStrategy!!.onPause()
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when initActivity returned early and
        // never registered the receiver.
        try {
            unregisterReceiver(receiverStop)
        } catch (ignored: IllegalArgumentException) {
            // No receiver was registered
        }

        if (stopFragment != null) {
            stopFragment!!.clear()
        }

        if (baseStopStrategy != null) {
            baseStopStrategy!!.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * Called when the user presses the back (or hardware back button) key. Also forwards the event
     * to the Stop Fragment and the base stop strategy.
     */
    override fun onBackPressed() {
        // Runs the base handling first, then the fragment, then the strategy.
        super.onBackPressed()

        stopFragment?.onBackPressed()

        if (baseStopStrategy != null) {
            baseStopStrategy!!.onBackPressed()
        }
    }

    /**
     * Only defers to the base portrait lock when the Fragment prefers a user-driven orientation.
     */
    override fun shouldLockScreenToPortrait(): Boolean {
        // Unspecified matches neither user orientation, so without a fragment the screen is never
        // locked to portrait.
        val orientation = if (stopFragment != null) stopFragment!!.preferredScreenOrientation() else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // For example, a fragment preferring SCREEN_ORIENTATION_LANDSCAPE makes this false
        // whatever the base class would say.
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_USER || orientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) && super.shouldLockScreenToPortrait()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The fragment gets the first chance at each key; the base class sees the key only when
        // the fragment returns false or there is no fragment.
        return if (stopFragment?.onKeyDown(keyCode, event) == true) {
            true // Event handled by the Fragment
        } else super.onKeyDown(keyCode, event) // Base class handling
    }

    /**
     * Override this proxy method to return any Stop Fragment.
     */
    protected open fun instantiateContentFragment(): StopFragment {
        // Relies on the stop lookup in initActivity having found a stop; EXTRA_STOP_TYPE may be
        // absent, which passes null to the factory.
        return StopFactory.stopFragment(this, stop!!, intent.getStringExtra(EXTRA_STOP_TYPE))
    }

    private fun setupChainingButtons() {
        val chainingStop = stopFragment?.chainingStop
        val previousChainingStop = stopFragment?.previousChainingStop

        // Setup next/previous buttons layout
        val icons = chainingStop != null && previousChainingStop != null
        val backgroundColor =
            ThemeManager.getInstance().getColor("theme_chaining_banner_color", Color.WHITE)

        val container = findViewById<ViewGroup>(R.id.stop_chaining_container)
        if (container != null) {
            container.setBackgroundColor(backgroundColor)
            // The banner is hidden only when there is neither a next nor a previous stop.
            container.visibility =
                if (chainingStop == null && previousChainingStop == null) View.GONE else View.VISIBLE
        }

        // Next stop Button
        val nextButton = findViewById<TextView>(R.id.stop_chaining_next)
        // With no chaining stop, this button keeps whatever visibility the layout gives it; only
        // setupChainingButton makes it visible.
        if (chainingStop != null && nextButton != null) {
            setupChainingButton(
                chainingStop,
                nextButton,
                "chaining_label",
                icons,
                false
            ) { stopFragment?.openNextStop() }
        }

        // Previous stop Button
        val prevButton = findViewById<TextView>(R.id.stop_chaining_previous)
        if (previousChainingStop != null && prevButton != null) {
            setupChainingButton(
                previousChainingStop,
                prevButton,
                "chaining_previous_label",
                false,
                icons
            ) { stopFragment?.openPreviousStop() }
        }
    }

    /**
     * Setup the text and click listener for a chaining button.
     *
     * @param chainingStop Chained Stop object
     * @param button       Button to initialize
     * @param labelPropName   Property name
     */
    private fun setupChainingButton(
        chainingStop: Stop, button: TextView, labelPropName: String,
        displayNextIcon: Boolean, displayPreviousIcon: Boolean,
        clickListener: View.OnClickListener
    ) {
        // The label property is read from the current stop, not the chained one; when it is null,
        // the chained stop's title is shown.
        val chainingText = TourMLManager.getInstance().getProperty(stop, labelPropName)
        button.text =
            chainingText ?: chainingStop.title

        button.visibility = View.VISIBLE
        button.setOnClickListener(clickListener)

        // Null drawables mean no icon on that side; the drawables and button are then styled per
        // tour and stop by ScenarioManager.
        val nextDrawable =
            if (displayNextIcon) ContextCompat.getDrawable(this, R.drawable.chaining_next) else null
        val prevDrawable =
            if (displayPreviousIcon) ContextCompat.getDrawable(
                this,
                R.drawable.chaining_previous
            ) else null
        ScenarioManager.styleChainingButton(
            this,
            tour,
            stop,
            button,
            nextDrawable,
            prevDrawable
        )
    }

    /**
     * Intent extra keys used to launch this activity, plus the broadcast action and its flag and
     * target extras handled by receiverStop.
     */
    companion object {
        /** Custom Stop Activity theme  */
        const val EXTRA_ACTIVITY_THEME: String = "EXTRA_ACTIVITY_THEME"
        const val EXTRA_STOP_TYPE: String = "EXTRA_STOP_TYPE"
        const val EXTRA_STOP_PAUSE_AUDIO: String = "EXTRA_STOP_PAUSE_AUDIO"
        const val EXTRA_STOP_IS_INTRO: String = "EXTRA_STOP_IS_INTRO"

        const val BROADCAST_ACTION_STOP: String = "BROADCAST_ACTION_STOP"
        const val BROADCAST_ACTION_STOP_RESUME: String = "BROADCAST_ACTION_STOP_RESUME"
        const val BROADCAST_ACTION_STOP_PAUSE: String = "BROADCAST_ACTION_STOP_PAUSE"
        const val BROADCAST_ACTION_STOP_FINISH: String = "BROADCAST_ACTION_STOP_FINISH"

        const val BROADCAST_EXTRA_STOP_ID: String = "BROADCAST_EXTRA_STOP_ID"
    }
}
