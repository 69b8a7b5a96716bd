// Stand-in for d4.a_2, an obfuscated logging library that no registry serves. It holds only the
// members the app calls: the builder a_3 (tag g, flag f, build a), then f (info) and m (error),
// which write the message and its data to android.util.Log under the tag.
package d4

import android.util.Log

class a_2 private constructor(private val tag: String) {

    class a_3 {
        private var tag = "a_2"

        fun g(tag: String) = apply { this.tag = tag }

        /** What the flag means is not known from its caller; the stand-in ignores it. */
        fun f(flag: Boolean) = this

        fun a() = a_2(tag)
    }

    fun f(message: String, throwable: Throwable?, data: Map<String, Any?>?) {
        Log.i(tag, "$message $data", throwable)
    }

    fun m(message: String, throwable: Throwable?, data: Map<String, Any?>?) {
        Log.e(tag, "$message $data", throwable)
    }
}
