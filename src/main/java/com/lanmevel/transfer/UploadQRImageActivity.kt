/*
 * Collects an amount and a payment-slip image, then submits them as a fund request. At creation it
 * fetches the minimum and maximum amounts, and the submit handler checks the typed amount against
 * them. After that, createFundRequest posts the amount and, only on success, passes the returned
 * id to uploadSlip. uploadSlip copies the picked image to a cache file and sends it as multipart.
 * The settings callback fills Min_amt and Max_amt, onActivityResult fills imageUri, and the submit
 * button stays disabled while the request chain runs.
 */
package com.lanmevel.transfer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.lanmevel.R
import com.lanmevel.retrofit.AppKeyHolderClass
import com.lanmevel.retrofit.RetrofitClient
import com.lanmevel.session.MySession
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadQRImageActivity : AppCompatActivity() {

    lateinit var userback: ImageView
    lateinit var pointtxt: EditText
    lateinit var submitBtn: Button
    lateinit var setImage: ImageView
    lateinit var session: MySession
    lateinit var progress: ProgressBar

    var imageUri: Uri? = null

    /**
     * Both bounds stay empty until the settings response arrives, and submit refuses to proceed
     * while either is empty.
     */
    private var Min_amt = ""
    private var Max_amt = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_qrimage)

        session = MySession(applicationContext)

        userback = findViewById(R.id.userbackbut)
        pointtxt = findViewById(R.id.pointtxt)
        setImage = findViewById(R.id.setImage)
        submitBtn = findViewById(R.id.uploadsreeenshotButton)

        userback.setOnClickListener { finish() }

        // Settings load only once, here. If this call fails, the bounds stay empty and every
        // submit shows the waiting toast.
        getPaymentSettings()

        setImage.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Request code 101 is the value onActivityResult matches to accept the picked image.
            startActivityForResult(intent, 101)
        }

        submitBtn.setOnClickListener {

            val amountText = pointtxt.text.toString().trim()

            // Prevent submit if settings not loaded
            if (Min_amt.isEmpty() || Max_amt.isEmpty()) {
                toast("Please wait, loading payment settings...")
                return@setOnClickListener
            }

            // Empty check
            if (amountText.isEmpty()) {
                pointtxt.error = "Enter Amount"
                pointtxt.requestFocus()
                return@setOnClickListener
            }

            // toLongOrNull returns null for decimals, signs other than a leading minus, and values
            // beyond Long range. For example, "12.5" yields null and shows the invalid-amount
            // error.
            val amount = amountText.toLongOrNull()

            // Invalid number check
            if (amount == null || amount <= 0) {
                pointtxt.error = "Enter a valid amount"
                pointtxt.requestFocus()
                return@setOnClickListener
            }

            // An unparsable bound falls back to no limit on that side. For example, max "abc"
            // becomes Long.MAX_VALUE, while min "100" with amount 50 stops at the minimum check.
            val min = Min_amt.toLongOrNull() ?: 0L
            val max = Max_amt.toLongOrNull() ?: Long.MAX_VALUE

            // Minimum validation
            if (amount < min) {
                pointtxt.error = "Minimum amount is ₹$Min_amt"
                toast("Minimum amount is ₹$Min_amt")
                pointtxt.requestFocus()
                return@setOnClickListener
            }

            // Maximum validation
            if (amount > max) {
                pointtxt.error = "Maximum amount is ₹$Max_amt"
                toast("Maximum amount is ₹$Max_amt")
                pointtxt.requestFocus()
                return@setOnClickListener
            }

            // Slip check
            if (imageUri == null) {
                toast("Choose Screenshot")
                return@setOnClickListener
            }

            // Disabling the button blocks a second tap from starting a parallel fund request. Each
            // failure path in the chain calls resetButton to re-enable it.
            submitBtn.isEnabled = false
            submitBtn.text = "Uploading..."

            // Converting back from Long normalises the text, so " 0500 " is trimmed, parsed to 500
            // and sent as "500".
            createFundRequest(amount.toString())
        }
    }

    // ================= LOAD SETTINGS =================

    private fun getPaymentSettings() {

        // The body carries the app key, the environment and the session user id as unique_token;
        // the fund request sends the same fields plus the amount.
        val body = JsonObject().apply {
            addProperty("app_key", AppKeyHolderClass().appKey)
            addProperty("env_type", "Prod")
            addProperty("unique_token", session.session_userid)
        }

        RetrofitClient.service.Addpoint_lastpointrequest_Api(body)
            .enqueue(object : Callback<JsonObject> {

                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    // On a failed response the bounds are left empty, so submit keeps waiting.
                    if (!response.isSuccessful || response.body() == null) {
                        toast("Unable to load payment settings")
                        return
                    }

                    response.body()!!.run {
                        // A missing key yields "", which counts as not loaded and keeps submit
                        // blocked.
                        Min_amt = get("min_amt")?.asString?.trim() ?: ""
                        Max_amt = get("max_amt")?.asString?.trim() ?: ""
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    toast("Unable to Connect to Internet")
                }
            })
    }

    // ================= CREATE FUND REQUEST =================

    private fun createFundRequest(amount: String) {

        val body = JsonObject().apply {
            addProperty("app_key", AppKeyHolderClass().appKey)
            addProperty("env_type", "Prod")
            addProperty("unique_token", session.session_userid)
            addProperty("request_amount", amount)
        }

        RetrofitClient.service.FundRequestadd(body).enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                if (!response.isSuccessful || response.body() == null) {
                    resetButton()
                    toast("Server Error")
                    return
                }

                val res = response.body()!!

                // Status is compared as the string "true". A missing status is treated as "false".
                val status = res["status"]?.asString ?: "false"

                if (status != "true") {
                    resetButton()
                    val msg = res["msg"]?.asString ?: "Request Failed"
                    toast(msg)
                    return
                }

                // This id ties the slip to the request and is sent as the third text part of the
                // upload.
                val fundId = res["fund_request_id"]?.asString ?: ""

                if (fundId.isEmpty()) {
                    resetButton()
                    toast("Invalid Fund Request")
                    return
                }

                // The fund request already exists on the server at this point. If the upload then
                // fails, the button is reset and a new submit creates another request.
                uploadSlip(fundId)
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                resetButton()
                toast("Network Error")
            }
        })
    }

    // ================= UPLOAD SLIP =================

    private fun uploadSlip(fundId: String) {

        // The submit handler checked imageUri before starting the chain. A failed copy to the
        // cache file ends the chain here.
        val file = createTempFileFromUri(imageUri!!) ?: run {
            resetButton()
            toast("Image Error")
            return
        }

        // The part is labelled image/jpeg whatever format the picked image actually has.
        val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())

        // payment_slip is the multipart field name, and the cache file name, slip.jpg, is sent as
        // the filename.
        val body = MultipartBody.Part.createFormData(
            "payment_slip",
            file.name,
            requestFile
        )

        // The text fields go as plain-text parts alongside the file part.
        val appKey = AppKeyHolderClass().appKey.toRequestBody("text/plain".toMediaTypeOrNull())
        val env = "Prod".toRequestBody("text/plain".toMediaTypeOrNull())
        val id = fundId.toRequestBody("text/plain".toMediaTypeOrNull())

        RetrofitClient.service.uploadSlip(body, appKey, env, id)
            .enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // An error status leaves no body, so it fails this check too.
                    if (response.body()?.get("status")?.asString != "true") {
                        resetButton()
                        toast(response.body()?.get("msg")?.asString ?: "Upload Failed")
                        return
                    }
                    toast("Upload Successful")
                    finish()
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    resetButton()
                    toast("Upload Failed")
                }
            })
    }

    // ================= TEMP FILE =================

    private fun createTempFileFromUri(uri: Uri): File? {
        return try {
            val input: InputStream? = contentResolver.openInputStream(uri)
            // The fixed name means each upload overwrites the previous copy in the cache
            // directory.
            val file = File(cacheDir, "slip.jpg")
            val out = FileOutputStream(file)
            // use closes both streams even when copying throws. A null stream from the resolver
            // throws here and is caught below.
            out.use { input!!.use { it.copyTo(out) } }
            file
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Undoes the disabled state and label set when submit started the chain.
     */
    private fun resetButton() {
        submitBtn.isEnabled = true
        submitBtn.text = "Submit"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or another request code leaves the previously chosen image in place.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            imageUri = data.data
            setImage.setImageURI(imageUri)
        }
    }
}
