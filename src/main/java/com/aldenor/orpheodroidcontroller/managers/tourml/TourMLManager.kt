/*
 * Parses the bundled tour.xml asset once into an Application of tours, stops and properties,
 * caches it, and answers stop and property lookups on it. Callers must run load before reading
 * application or currentTour, and currentTour only ever reads the first tour.
 */
package com.aldenor.orpheodroidcontroller.managers.tourml

import android.content.Context
import android.util.Xml
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import org.xmlpull.v1.XmlPullParser

object TourMLManager {
    var application: Application? = null
        private set
    var currentStop: Stop? = null
    val currentTour: Tour?
        get() = application?.tours?.firstOrNull()

    fun getInstance() = this

    fun load(context: Context): Application = application ?: Application().also { app ->
        context.assets.open("tour.xml").use { input ->
            val parser = Xml.newPullParser().apply { setInput(input, null) }
            // Properties go to the latest Stop once one has been seen, so application-level
            // Property elements must come before the first Stop. A Stop must follow a Tour,
            // because it is appended to the last tour.
            var stop: Stop? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "Tour" -> app.tours += Tour()
                    "Stop" -> stop = Stop(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "view")).also { app.tours.last().stops += it }
                    "Title" -> stop?.title = parser.nextText()
                    "Description" -> stop?.description = parser.nextText()
                    "Property" -> (stop?.properties ?: app.properties)[parser.getAttributeValue(null, "name")] = parser.nextText()
                }
            }
        }
        application = app
    }

    fun getStopById(tour: Tour?, id: String): Stop? = tour?.stops?.firstOrNull { it.id == id }

    fun getProperty(stop: Stop?, name: String): String? = stop?.properties?.get(name)
}
