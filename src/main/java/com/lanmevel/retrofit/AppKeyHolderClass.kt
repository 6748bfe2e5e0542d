/*
 * Gives a fixed app key, read through a new instance each time.
 */
package com.lanmevel.retrofit

/** Holds the app's key, which every request to the backend carries. */
class AppKeyHolderClass {
    val appKey = "lanmevel-android"
}
