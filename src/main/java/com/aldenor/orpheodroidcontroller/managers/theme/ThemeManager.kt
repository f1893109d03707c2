/*
 * Reads a named application-level tour property as a color, returning the default when nothing is
 * loaded or the name is absent.
 */
package com.aldenor.orpheodroidcontroller.managers.theme

import android.graphics.Color
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager

object ThemeManager {
    fun getInstance() = this

    fun getColor(name: String, defaultColor: Int): Int =
        TourMLManager.application?.properties?.get(name)?.let(Color::parseColor) ?: defaultColor
}
