/*
 * Drives the fund request screen under Robolectric against a local HTTP server started for each
 * test, checking what the screen sends and what it shows. Each test opens the screen through
 * open(), which points RetrofitClient at the server and writes the session user first. Retrofit
 * answers reach the screen only when the main looper is idled, which waitFor and tapSubmit do. The
 * server is stopped after every test.
 */
package com.lanmevel.transfer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import com.lanmevel.retrofit.AppKeyHolderClass
import com.lanmevel.retrofit.RetrofitClient
import com.lanmevel.stubs.BackendStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadQRImageActivityTest {

    /**
     * These limits match the amount rules test: 99 is one below the minimum and 5001 is one above
     * the maximum.
     */
    private val server = BackendStub("100", "5000")

    @After
    fun stopServer() {
        server.stop()
    }

    // Opens the screen as the launcher does, with the given user signed in, against the server.
    private fun open(user: String = "user7"): UploadQRImageActivity {
        // Set before the screen is built, so the service it takes from RetrofitClient points at
        // this server.
        RetrofitClient.baseUrl = server.url
        val app = RuntimeEnvironment.getApplication()
        // This writes to the same preferences file and key that MySession reads, and commit writes
        // synchronously, so the user is in place before the screen starts.
        app.getSharedPreferences("MySession", 0).edit().putString("session_userid", user).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(UploadQRImageActivity::class.java, launch).setup().get()
    }

    // Waits until done() holds, letting the main looper run the server's answers if idle.
    private fun waitFor(idle: Boolean = true, done: () -> Boolean) {
        // There is a ten-second limit, and check throws IllegalStateException with "timed out", so
        // a stuck test fails instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // Idling runs the Retrofit callbacks that RetrofitClient's executor posts to the main
            // looper; with idle false they stay queued.
            if (idle) shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun tapSubmit(activity: UploadQRImageActivity): String? {
        // Toasts are cleared first, so the returned text comes from this tap only, or is null when
        // the tap raised no toast.
        ShadowToast.reset()
        activity.submitBtn.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    // Taps Submit until the limits have come in and the tap is judged by the amount rules.
    private fun submitOnceLoaded(activity: UploadQRImageActivity) =
        waitFor { tapSubmit(activity) != "Please wait, loading payment settings..." }

    // Answers the screen's pick with a one-colour PNG, or cancels it; returns the picked file.
    private fun pick(activity: UploadQRImageActivity, color: Int, result: Int = Activity.RESULT_OK): File {
        // Each colour gets its own file, so a later pick never overwrites an earlier pick's bytes.
        val file = File(activity.cacheDir, "pick$color.png")
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.setImage.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(101, pick.requestCode)
        // The result carries the file's Uri even when cancelled, so the cancel test checks that
        // the screen goes by the result code.
        shadowOf(activity).receiveResult(pick.intent, result, Intent().setData(Uri.fromFile(file)))
        return file
    }

    @Test
    fun openingLoadsTheLimitsAndSubmitWaitsForThem() {
        open()
        // The limit request goes out on opening without any tap, and single() also fails if it was
        // sent twice.
        waitFor { server.limitRequests.isNotEmpty() }
        val request = server.limitRequests.single()
        assertEquals(AppKeyHolderClass().appKey, request["app_key"].asString)
        assertEquals("Prod", request["env_type"].asString)
        assertEquals("user7", request["unique_token"].asString)

        // With the server stopped, the second screen's limit request cannot connect, so its limits
        // never arrive and a tap with a valid amount still gets the loading message.
        server.stop()
        val offline = open()
        waitFor { ShadowToast.getTextOfLatestToast() == "Unable to Connect to Internet" }
        offline.pointtxt.setText("500")
        assertEquals("Please wait, loading payment settings...", tapSubmit(offline))
    }

    @Test
    fun backClosesTheScreen() {
        val activity = open()
        activity.userback.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedScreenshotIsShownAndKeptWhenALaterPickIsCancelled() {
        val activity = open()
        val picked = pick(activity, Color.RED)
        pick(activity, Color.BLUE, Activity.RESULT_CANCELED)
        assertEquals(Uri.fromFile(picked), activity.imageUri)
        // The pixel check shows the view still holds the red picture, not the blue one.
        assertEquals(Color.RED, (activity.setImage.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun submitCreatesTheFundRequestAndUploadsTheScreenshot() {
        val activity = open()
        val picked = pick(activity, Color.RED)
        // The leading zero is dropped: "0500" goes out as request_amount "500".
        activity.pointtxt.setText("0500")
        // The picture and amount are set before the taps, so the first tap that gets past loading
        // sends the request.
        submitOnceLoaded(activity)
        waitFor { activity.isFinishing }
        assertEquals("Upload Successful", ShadowToast.getTextOfLatestToast())
        // single() shows exactly one fund request went out, and the slip stored under its id must
        // match the picked file byte for byte.
        val (id, request) = server.fundRequests.entries.single()
        assertEquals("500", request["request_amount"].asString)
        assertEquals("user7", request["unique_token"].asString)
        assertArrayEquals(picked.readBytes(), server.slips[id])
    }

    @Test
    fun amountRulesStopTheSubmit() {
        val activity = open()
        submitOnceLoaded(activity)
        // No screenshot is picked here, and each amount trips one field error, so no tap gets as
        // far as a request.
        for ((amount, error) in listOf(
            "" to "Enter Amount",
            "10.5" to "Enter a valid amount",
            "0" to "Enter a valid amount",
            "99" to "Minimum amount is ₹100",
            "5001" to "Maximum amount is ₹5000",
        )) {
            activity.pointtxt.setText(amount)
            activity.submitBtn.performClick()
            assertEquals(error, activity.pointtxt.error)
        }
        activity.pointtxt.setText("500")
        // A valid amount without a screenshot gives a toast instead of a field error.
        assertEquals("Choose Screenshot", tapSubmit(activity))
        // Enabled still: no rule let a fund request go out.
        assertTrue(activity.submitBtn.isEnabled)
    }

    @Test
    fun refusedFundRequestOrSlipShowsTheMessageAndEnablesSubmitAgain() {
        // An empty user sends an empty unique_token, which the test server refuses with "Please
        // sign in again".
        val activity = open(user = "")
        pick(activity, Color.RED)
        activity.pointtxt.setText("500")
        submitOnceLoaded(activity)
        waitFor { activity.submitBtn.isEnabled }
        assertEquals("Please sign in again", ShadowToast.getTextOfLatestToast())
        assertEquals("Submit", activity.submitBtn.text.toString())

        // Signed in, the request is accepted, then lost before the slip comes.
        activity.getSharedPreferences("MySession", 0).edit().putString("session_userid", "user7").commit()
        activity.submitBtn.performClick()
        // Not idling keeps the accepted answer's callback queued, so the record can be removed
        // before the screen goes on to send the slip.
        waitFor(idle = false) { server.fundRequests.isNotEmpty() }
        server.fundRequests.clear()
        // Either outcome ends the wait, so a screen that finished anyway fails on the toast check
        // instead of timing out.
        waitFor { activity.submitBtn.isEnabled || activity.isFinishing }
        assertEquals("Unknown fund request", ShadowToast.getTextOfLatestToast())
    }
}
