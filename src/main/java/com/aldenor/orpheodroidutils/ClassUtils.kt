/*
 * Builds an object through a class's no-argument constructor, yielding null on any reflective
 * failure.
 */
package com.aldenor.orpheodroidutils

object ClassUtils {
    fun newInstanceFromClassName(className: String): Any? = try {
        Class.forName(className).getDeclaredConstructor().newInstance()
    } catch (e: ReflectiveOperationException) {
        null
    }
}
