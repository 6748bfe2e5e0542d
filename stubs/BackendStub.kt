// Stand-in for the backend that UploadQRImageActivity talks to, which can't be had here: a small
// server on loopback, on a free port, that serves RetrofitClient's three paths and keeps what it is
// sent for its caller to read.
package com.lanmevel.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class BackendStub(minAmt: String, maxAmt: String) {

    /** The bodies of the payment limit requests, in order. */
    val limitRequests = CopyOnWriteArrayList<JsonObject>()

    /** The accepted fund requests' bodies, by the id issued for each. */
    val fundRequests = ConcurrentHashMap<String, JsonObject>()

    /** The uploaded slips' bytes, by fund request id. */
    val slips = ConcurrentHashMap<String, ByteArray>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url = "http://${server.address.hostString}:${server.address.port}/"

    init {
        serve("addpoint_lastpointrequest") {
            limitRequests += it.json()
            JsonObject().apply {
                addProperty("min_amt", minAmt)
                addProperty("max_amt", maxAmt)
            }
        }
        serve("fundrequestadd") {
            val request = it.json()
            if (request["app_key"]?.asString.isNullOrEmpty() || request["unique_token"]?.asString.isNullOrEmpty()) {
                refusal("Please sign in again")
            } else {
                val id = "${fundRequests.size + 1}"
                fundRequests[id] = request
                success().apply { addProperty("fund_request_id", id) }
            }
        }
        serve("uploadslip") { exchange ->
            val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val parts = MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
                generateSequence { reader.nextPart() }.associate { part ->
                    part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"') to
                        part.body.readByteArray()
                }
            }
            val id = parts["fund_request_id"]?.decodeToString().orEmpty()
            if (!fundRequests.containsKey(id)) {
                refusal("Unknown fund request")
            } else {
                slips[id] = parts.getValue("payment_slip")
                success()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun serve(path: String, answer: (HttpExchange) -> JsonObject) {
        server.createContext("/$path") { exchange ->
            val bytes = answer(exchange).toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun HttpExchange.json() = JsonParser.parseReader(requestBody.reader()).asJsonObject

    private fun success() = JsonObject().apply { addProperty("status", true) }

    private fun refusal(msg: String) = JsonObject().apply {
        addProperty("status", false)
        addProperty("msg", msg)
    }
}
