/*
 * Builds a property delegate around an ArrayDeque that is trimmed to the given limit on every get
 * and set, so elements added through a returned reference are cut back on the next access.
 */
package com.brisario.mobileprotect

import hooks.StringDecoder
import kotlin.collections.ArrayDeque
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> dequeLimiter(limit: Int) = object : ReadWriteProperty<Any?, ArrayDeque<T>> {

    private var deque: ArrayDeque<T> = ArrayDeque(limit)

    private fun applyLimit() {
        // Trims from the front, oldest first, printing each removed element; with limit 2 and four
        // elements, the first two are removed.
        while (deque.size > limit) {
            println("${StringDecoder.decode(3096)}${deque.removeFirst()}")
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): ArrayDeque<T> {
        applyLimit()

        return deque
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: ArrayDeque<T>) {
        deque = value

        applyLimit()
    }
}
