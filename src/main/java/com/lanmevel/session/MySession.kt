/*
 * Reads the signed-in user id from the app's private preferences.
 */
package com.lanmevel.session

import android.content.Context

/** The signed-in user's session, as the app keeps it in its SharedPreferences. */
class MySession(context: Context) {

    /**
     * The preferences are read on each access of session_userid, so a value committed later is
     * seen by the next read.
     */
    private val prefs = context.getSharedPreferences("MySession", Context.MODE_PRIVATE)

    /** The signed-in user's id, or "" when nobody has signed in. */
    val session_userid: String
        get() = prefs.getString("session_userid", "") ?: ""
}
