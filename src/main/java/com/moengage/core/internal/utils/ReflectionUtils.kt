/*
 * Loads a class by name and calls its no-argument constructor, returning null after logging when
 * loading, construction or the cast to T fails.
 */
package com.moengage.core.internal.utils

import com.moengage.core.internal.logger.Logger

internal inline fun <reified T> createInstance(classPath: String): T? {
    return try {
        Class.forName(classPath)
            .getDeclaredConstructor()
            .newInstance() as T
    } catch (t: Throwable) {
        Logger.print(3) { "createInstance() : $classPath" }
        null
    }
}
