/*
 * Robolectric tests that start from the launcher and exercise the stop screen end to end: stop
 * resolution, audio control by opening, broadcasts and keys, chaining buttons, navigation,
 * orientation, score and theme. A second class renders the launched screen to a PNG and prints its
 * visible texts.
 */
package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.core.os.bundleOf
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import fr.brateria.MAXXI.LauncherActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Every MediaPlayer created in the process, in creation order. It is never cleared, so checks read
 * only the newest.
 */
private val players = mutableListOf<MediaPlayer>()

private fun startFromLauncher(): StopActivity {
    // Gives every data source a 1000 ms duration and no preparation delay, so any asset path can
    // be prepared.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // The launcher finishes after starting an intent, and that intent is replayed to build the
    // intro stop.
    return next(buildActivity(LauncherActivity::class.java).setup().get())
}

private fun next(activity: Activity) = buildActivity(StopActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
private fun Activity.view(id: Int) = findViewById<View>(id)!!
private fun Activity.text(id: Int) = (view(id) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class StopActivityTest {
    // Lazy, and open uses it as the intent's context. So any test that opens a stop first runs the
    // launcher, which loads the tour and registers the player listener.
    private val intro by lazy { startFromLauncher() }

    private fun open(stopId: String?, vararg extras: Pair<String, Any>) = buildActivity(StopActivity::class.java,
        Intent(intro, StopActivity::class.java).putExtras(bundleOf("ARG_STOP_ID" to stopId, *extras))).setup()

    // Idles the main looper first so that posted work, such as broadcast delivery, runs before the
    // check.
    private fun playing(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return players.last().isPlaying
    }

    // The first stop is the intro; its close button finishes it, and the back button is hidden on
    // it.
    @Test
    fun launcherOpensTheFirstStopAsIntroWhichCloses() {
        assertEquals("Welcome", intro.text(R.id.stop_title))
        intro.view(R.id.action_close).performClick()
        assertTrue(intro.isFinishing && !intro.view(R.id.action_back).isShown)
    }

    @Test
    fun opensTheStopOfItsIdAndTypeWithTheExtrasAsArguments() {
        // An audio type extra overrides the stop's own view type, and the extras reach the
        // fragment's arguments.
        val activity = open("hall", StopActivity.EXTRA_STOP_TYPE to "audio").get()
        assertEquals("Concrete and glass.", activity.text(R.id.stop_description))
        val fragment = activity.supportFragmentManager.fragments[0] as AudioStopFragment
        assertTrue(fragment.requireArguments().containsKey(StopActivity.EXTRA_STOP_TYPE))
    }

    @Test
    fun withoutStopIdTheBaseScreenOpensUnlockedAndCloses() {
        val controller = open(null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, controller.get().requestedOrientation)
        controller.destroy()
    }

    @Test
    fun openingAStopPausesTheAudioOfTheOthersUnlessAsked() {
        // Galleries starts its audio. Opening hall with the pause extra set to false leaves it
        // playing, while a plain open pauses it.
        open("galleries")
        open("hall", StopActivity.EXTRA_STOP_PAUSE_AUDIO to false)
        assertTrue(playing())
        open("hall")
        assertFalse(playing())
    }

    @Test
    fun broadcastsResumePauseOrFinishTheStopTheyName() {
        val activity = open("galleries").get()
        fun send(action: String, stopId: String = "galleries") = intro.sendBroadcast(
            Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(action, true).putExtra(StopActivity.BROADCAST_EXTRA_STOP_ID, stopId))
        // A pause naming another stop is ignored, and finish closes the activity but leaves the
        // audio playing.
        send(StopActivity.BROADCAST_ACTION_STOP_PAUSE, "hall")
        assertTrue(playing())
        send(StopActivity.BROADCAST_ACTION_STOP_PAUSE)
        assertFalse(playing())
        send(StopActivity.BROADCAST_ACTION_STOP_RESUME)
        assertTrue(playing())
        send(StopActivity.BROADCAST_ACTION_STOP_FINISH)
        assertTrue(playing() && activity.isFinishing)
    }

    @Test
    fun chainingButtonsOpenTheNeighboursAsChainedStops() {
        assertEquals(0xFF2E5E8C.toInt(), (intro.view(R.id.stop_chaining_container).background as ColorDrawable).color)
        // Next finishes the intro and starts a chained stop, which shows the close button.
        intro.view(R.id.stop_chaining_next).performClick()
        val chained = next(intro)
        assertTrue(intro.isFinishing && chained.view(R.id.action_close).isShown)
        assertEquals("Back to the start", chained.text(R.id.stop_chaining_previous))
        // Index 2 of compoundDrawablesRelative is the end slot, where ScenarioManager puts the
        // next icon.
        assertNotNull((chained.view(R.id.stop_chaining_next) as TextView).compoundDrawablesRelative[2])
        assertEquals("The Galleries", open("hall").get().text(R.id.stop_chaining_previous))
        assertFalse(open("shop").get().view(R.id.stop_chaining_container).isShown)
    }

    @Test
    fun backGoesBack() {
        val activity = open("hall").get()
        activity.view(R.id.action_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPhoneLocksAStopToPortrait() {
        // The default Robolectric screen is narrower than 600dp, so the portrait lock applies.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intro.requestedOrientation)
    }

    @Test
    fun theStopIsCurrentUntilPause() {
        // The opened stop becomes currentStop, and pausing clears it.
        val controller = open("hall")
        assertEquals("hall", TourMLManager.getInstance().currentStop?.id)
        controller.pause()
        assertNull(TourMLManager.getInstance().currentStop)
    }

    @Test
    fun anAudioStopConsumesThePlayPauseKey() {
        // The audio fragment takes the key, returning true, and pauses the player it started.
        assertTrue(open("galleries").get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null) && !playing())
    }

    @Test
    fun theThemeExtraSetsTheTheme() {
        val theme = android.R.style.Theme_Material
        assertEquals(theme, shadowOf(open("hall", StopActivity.EXTRA_ACTIVITY_THEME to theme).get()).callGetThemeResId())
    }

    @Test
    fun theScoreCountsEachStopVisitedWithTheOneJustOpened() {
        // The intro counts as one visited stop. Reopening welcome adds nothing, so opening shop
        // makes the score two.
        assertEquals("Score: 1", intro.text(R.id.action_score))
        open("welcome")
        assertEquals("Score: 2", open("shop").get().text(R.id.action_score))
    }

    @Test
    fun theDrawerOpensThePickedStop() {
        (intro.view(R.id.navigation_view) as ListView).performItemClick(null, 3, 0)
        // Position 3 picks the fourth stop in tour order, which is the same order the drawer lists
        // titles in.
        assertEquals("The Shop", next(intro).text(R.id.stop_title))
    }
}

/**
 * Renders the intro with native graphics and writes it to target/stop.png, printing each visible
 * TextView's resource name and text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchExample {
    @Test
    fun launch() {
        val screen = startFromLauncher().window.decorView
        printTexts(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/stop.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        // Hidden views and their subtrees are skipped.
        if (!view.isShown) return
        if (view is TextView) println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
