/*
 * Base activity that loads the tour and hands it to the subclass's initActivity, then drives the
 * shared action bar, the stop drawer, the visit score and the phone portrait lock. Subclasses must
 * set their content view inside initActivity, because every later step looks views up with
 * non-null assertions.
 */
package com.aldenor.orpheodroidui.navigation

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopActivity

abstract class NavigationViewActivity : FragmentActivity() {
    /**
     * Looks its views up on each call rather than holding them, so it is usable only once the
     * content view exists.
     */
    @JvmField
    protected val actionBar = NavigationActionBar()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivity(TourMLManager.getInstance().load(this), savedInstanceState)
        updateBackButtonVisibility()
    }

    abstract fun initActivity(application: Application, savedInstanceState: Bundle?)

    protected fun initNavigationView(navigationViewId: Int, drawerLayoutId: Int) {
        val navigationView = findViewById<ListView>(navigationViewId)!!
        findViewById<View>(R.id.action_menu)!!.setOnClickListener {
            findViewById<DrawerLayout>(drawerLayoutId)!!.openDrawer(navigationView)
        }
        findViewById<View>(R.id.action_back)!!.setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.action_close)!!.setOnClickListener { finish() }

        // The adapter lists titles in stop order, so a clicked position indexes the same list. A
        // loaded file with no Tour makes this throw.
        val stops = TourMLManager.getInstance().currentTour!!.stops
        navigationView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stops.map { it.title })
        navigationView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, StopActivity::class.java).putExtra("ARG_STOP_ID", stops[position].id))
        }
    }

    open fun updateBackButtonVisibility() {
        actionBar.displayBack(true)
        actionBar.displayClose(false)
    }

    /**
     * A device whose smallest width is, say, 411dp gets locked to portrait, while one of 800dp
     * keeps free rotation.
     */
    open fun shouldLockScreenToPortrait() = resources.configuration.smallestScreenWidthDp < 600

    protected fun setupScoreAction() {
        findViewById<View>(R.id.action_score)!!.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The score is the number of entries in this file. Each visited stop id is stored once, so
        // revisits do not raise it.
        val visited = getSharedPreferences(VISITED_STOPS, MODE_PRIVATE).all
        findViewById<TextView>(R.id.action_score)!!.text = getString(R.string.score, visited.size)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (shouldLockScreenToPortrait()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    inner class NavigationActionBar {
        fun displayBack(display: Boolean) = show(R.id.action_back, display)
        fun displayClose(display: Boolean) = show(R.id.action_close, display)
        private fun show(viewId: Int, display: Boolean) {
            findViewById<View>(viewId)!!.visibility = if (display) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val VISITED_STOPS = "visited_stops"
    }
}
