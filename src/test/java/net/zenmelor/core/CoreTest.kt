/*
 * Exercises ApiClient, the snake_case JSON models and parseHexColor against an in-process HTTP
 * server. Each request's path ends in a status code, and the server answers with that status and a
 * body chosen by it. get() returns either the decoded message or the ApiError carried by the
 * thrown ApiException, so each mapping needs one assertion. JUnit makes a new instance for every
 * test, so each test gets a fresh server, which is stopped after that test.
 */
package net.zenmelor.core

import androidx.compose.ui.graphics.Color
import com.sun.net.httpserver.HttpServer
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import net.zenmelor.core.auth.SessionEvents
import net.zenmelor.core.common.OkResponse
import net.zenmelor.core.net.*
import net.zenmelor.core.stock.*
import net.zenmelor.core.ui.parseHexColor
import org.junit.*
import org.junit.Assert.assertEquals

class CoreTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val code = ex.requestURI.path.substringAfterLast('/').toInt()
            val body = when (code) {
                404 -> """{"message":"No."}"""
                422 -> """{"message":"Bad","errors":{"lines.0.qty":["Max 3"]},"item_id":5}"""
                // The 200 body echoes the raw query and the Authorization header, so the test can
                // check query encoding and the bearer token in one string.
                200 -> """{"message":"${ex.requestURI.rawQuery}|${ex.requestHeaders.getFirst("Authorization")}"}"""
                else -> "oops"
            }
            // The length is counted in chars, which equals the byte count here only because every
            // body is ASCII.
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    /**
     * Port 0 lets the OS pick a free port, which is read back here.
     */
    private val base = "http://127.0.0.1:${server.address.port}/v1"

    @After fun stop() = server.stop(0)

    private fun get(path: String, token: String? = null, url: String = base): Any? = runBlocking {
        // The query mixes a space, a null and an Int, and the 200 case expects "q=a+b&page=2", so
        // null entries are dropped and spaces are form-encoded.
        val query = mapOf("q" to "a b", "x" to null, "page" to 2)
        try { ApiClient(url) { token }.request("GET", path, query, serializer = OkResponse.serializer()).message }
        catch (e: ApiException) { e.error }
    }

    @Test fun mapsStatusesToErrors() {
        assertEquals("q=a+b&page=2|Bearer t1", get("200", "t1"))
        assertEquals(ApiError.Unauthorized, get("401"))
        assertEquals(ApiError.NotFound("No."), get("404"))
        assertEquals(ApiError.Validation("Bad", mapOf("lines.0.qty" to listOf("Max 3")), 5), get("422"))
        assertEquals(ApiError.Server(500, null), get("500"))
        // Binding a socket and closing it at once gives a port with nothing listening, so the
        // request fails to connect and should map to ApiError.Network.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(ApiError.Network::class, get("200", url = "http://127.0.0.1:$closed")!!::class)
    }

    @Test fun sentTokenRefusedEndsSession(): Unit = runBlocking {
        // UNDISPATCHED subscribes to the event flow before the 401 request runs, so the event is
        // not emitted with no collector.
        val ended = async(start = CoroutineStart.UNDISPATCHED) { SessionEvents.events.first() }
        // Unlike the token-less 401 above, this request carries a token.
        assertEquals(ApiError.Unauthorized, get("401", "t1"))
        // Fails with a timeout if no session event arrives within two seconds.
        withTimeout(2_000) { ended.await() }
    }

    @Test fun modelsUseSnakeCase() {
        val req = MovementRequest("issue", 1, lines = listOf(MovementLine(5, 2)))
        val json = ApiJson.lenient
        val text = json.encodeToString(MovementRequest.serializer(), req)
        assertEquals("""{"mode":"issue","location_id":1,"lines":[{"item_id":5,"qty":2}]}""", text)
        assertEquals(req, json.decodeFromString(MovementRequest.serializer(), text))
    }

    @Test fun hexColorFallsBack() {
        assertEquals(Color(0xFF0F766E), parseHexColor("#0F766E", Color.Red))
        for (bad in listOf(null, "#12", "#GG0000")) assertEquals(Color.Red, parseHexColor(bad, Color.Red))
    }
}
