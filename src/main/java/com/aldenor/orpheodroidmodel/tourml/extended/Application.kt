/*
 * Root of the parsed tour, holding its tours plus application-wide properties.
 */
package com.aldenor.orpheodroidmodel.tourml.extended

import com.aldenor.orpheodroidmodel.tourml.Tour

class Application {
    val tours = mutableListOf<Tour>()
    val properties = mutableMapOf<String, String>()
}
