// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only what the modules call.
package io.dcloud.uts

/**
 * Base of the typed option and result classes.
 */
open class UTSObject

/**
 * Base of the option objects that the JS layer hands in.
 */
open class UTSJSONObject

/**
 * Marks a field that the JS side always fills.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/**
 * A JS callback; the host (the example or a test) gives its body.
 */
fun interface UTSCallback {
    operator fun invoke(vararg args: Any?): Any?
}

/**
 * A JS array: a list whose length is a Number.
 */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
