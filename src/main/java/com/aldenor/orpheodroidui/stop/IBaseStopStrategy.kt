/*
 * Lifecycle hooks that a stop activity forwards to a strategy. Every hook defaults to doing
 * nothing, and the base strategy marks the opened stop as visited.
 */
package com.aldenor.orpheodroidui.stop

import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity.Companion.VISITED_STOPS

interface IStopActivity

interface IBaseStopStrategy {
    fun onCreate(savedInstanceState: Bundle?) {}
    fun initActivity(activity: StopActivity, fragment: StopFragment?, application: Application, savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onBackPressed() {}
}

/** The app's strategy: it records each stop visited, for the score. */
class BaseStopStrategy : IBaseStopStrategy {
    override fun initActivity(activity: StopActivity, fragment: StopFragment?, application: Application, savedInstanceState: Bundle?) {
        // Nothing is recorded when there is no fragment or its id matches no stop, and repeat
        // visits rewrite the same key.
        val stop = fragment?.stop ?: return
        activity.getSharedPreferences(VISITED_STOPS, MODE_PRIVATE).edit().putBoolean(stop.id, true).apply()
    }
}
