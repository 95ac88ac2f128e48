/*
 * Base for the Robolectric tests that talk to a portal. Before each test it starts a MockWebServer
 * that answers each request from the answers map by path, and it points the app's request queue at
 * that server. After each test it shuts the server down. save and saved write and read the app's
 * preferences by string resource key, and the companion holds the avatar and user answers the
 * tests share.
 */
package com.belratro.splash

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.Base64

/** Tests whose portal is a mock server on 127.0.0.1, reached as the start reaches the stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest {
    val portal = MockWebServer()
    /** The portal's answers by path; a path with none gets 404. */
    val answers = mutableMapOf<String, MockResponse>()
    /**
     * The server's base URL without its trailing slash; startPortal reads it after start.
     */
    val root get() = portal.url("/").toString().trimEnd('/')

    @Before
    fun startPortal() {
        portal.dispatcher = object : Dispatcher() {
            // Only the encoded path is matched, so query strings such as limit=999 do not change
            // which answer is chosen.
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        portal.start()
        Host.pointPortalAt(root)
    }

    @After
    fun stopPortal() = portal.shutdown()

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * commit writes at once, so an activity built right after reads the values.
     */
    fun save(vararg values: Pair<Int, Any>) = Host.prefs().edit().apply {
        for ((key, value) in values) {
            // Booleans are stored as booleans and any other value as its string, such as a root
            // URL or a server name.
            if (value is Boolean) putBoolean(Host.key(key), value) else putString(Host.key(key), value.toString())
        }
    }.commit()

    fun saved(key: Int): String? = Host.prefs().getString(Host.key(key), null)

    companion object {
        // An SVG that gives its own size; the tests expect 64 by 32.
        const val AVATAR = "data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmci" +
            "IHdpZHRoPSI2NCIgaGVpZ2h0PSIzMiI+PHJlY3Qgd2lkdGg9IjY0IiBoZWlnaHQ9IjMyIi8+PC9zdmc+"
        /** Avatars whose SVG gives no size of its own: only a viewBox, or percents. */
        val SIZELESS = listOf("""viewBox="0 0 64 32"""", """width="100%" height="100%"""").map {
            "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(
                """<svg xmlns="http://www.w3.org/2000/svg" $it><rect width="64" height="32"/></svg>""".toByteArray())
        }
        // The current-user answer: its avatar is AVATAR, and its two groups are saved joined as
        // JSON.
        const val USER = """{"id":"6f1c2a8e-3b4d-4e5f-9a0b-1c2d3e4f5a6b","display_name":"Anna Berg",
            "avatar_url":"$AVATAR","groups":[{"name":"Inbound"},{"name":"Outbound"}]}"""
    }
}
