/*
 * Entry screen that loads the tour, opens its first stop as an intro, then closes itself.
 */
package fr.brateria.MAXXI

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.stop.StopActivity

class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the file has no tour, or if its first tour has no stop.
        val firstStop = TourMLManager.getInstance().load(this).tours[0].stops[0]
        startActivity(Intent(this, StopActivity::class.java).putExtra("ARG_STOP_ID", firstStop.id)
            .putExtra(StopActivity.EXTRA_STOP_IS_INTRO, true))
        finish()
    }
}
