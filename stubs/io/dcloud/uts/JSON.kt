// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only what the modules call.
package io.dcloud.uts

import android.util.Log
import com.google.gson.Gson

object JSON {
    // Null fields are left out, so the native side reads its optString/optInt defaults.
    private val gson = Gson()

    fun stringify(value: Any?): String? = gson.toJson(value)
}

object console {
    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}
