/*
 * Plain mutable model of a tour and its ordered stops, filled in by the parser.
 */
package com.aldenor.orpheodroidmodel.tourml

class Stop(val id: String, val viewType: String?) {
    var title = ""
    var description: String? = null
    val properties = mutableMapOf<String, String>()
}

class Tour {
    val stops = mutableListOf<Stop>()
}
