/*
 * Stop fragment that drives one MediaPlayer through the host's resume, pause and clear hooks, and
 * toggles it on the media play/pause key.
 */
package com.aldenor.orpheodroidui.stop

import android.media.MediaPlayer
import android.os.Bundle
import android.view.KeyEvent
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager

/** Plays the file that the stop's `audio` property names, from the moment it opens. */
class AudioStopFragment : StopFragment() {
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an audio property no player is made, and every later hook does nothing.
        val audio = TourMLManager.getInstance().getProperty(stop, "audio") ?: return
        player = MediaPlayer().apply {
            requireContext().assets.openFd(audio).use { setDataSource(it) }
            prepare()
            start()
        }
    }

    override fun resume() {
        player?.start()
    }

    override fun onPauseStop() {
        player?.pause()
    }

    override fun clear() {
        player?.release()
        // Cleared after release so later hooks never touch a released player.
        player = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return false
        if (player?.isPlaying == true) onPauseStop() else resume()
        return true
    }
}
