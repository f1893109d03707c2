/*
 * Styles a chaining button by putting the previous icon at its start and the next icon at its end;
 * a null drawable leaves that side empty.
 */
package com.aldenor.orpheodroidui.scenarios

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour

object ScenarioManager {
    fun styleChainingButton(
        context: Context, tour: Tour?, stop: Stop?, button: TextView, next: Drawable?, previous: Drawable?
    ) = button.setCompoundDrawablesRelativeWithIntrinsicBounds(previous, null, next, null)
}
