package ai.unloc.unloc.vendors.dormakabadkey

import android.util.Log

/** The log(tag, message) the dKey adapter and its states call. */
internal fun log(tag: String, message: String) {
    Log.d(tag, message)
}
