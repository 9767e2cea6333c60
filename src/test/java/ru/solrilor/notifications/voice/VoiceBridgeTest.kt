/*
 * Exercises the native voice bridge under Robolectric: each test sends JSON commands through the
 * controller, which drives a real recorder session, and checks the one JSON reply. The microphone
 * check is a lambda over a mutable flag, so a test can change the permission between commands.
 * Audio bytes are planted into the session's private output file by reflection. The static policy
 * and message helpers are called directly, and shared singletons are reset after every test.
 */
package ru.solrilor.notifications.voice

import android.webkit.WebView
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solrilor.notifications.TestSingletons
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = NativeVoiceRecorderSession(app)
    /**
     * Read on each command through the lambda passed at construction, so setting it to false
     * before a send makes that send see a denied microphone.
     */
    private var micAllowed = true
    private val controller = NativeVoiceBridgeController(session, { micAllowed })

    /**
     * Builds the command with string templates and no escaping, so type and requestId must not
     * contain quotes; single() fails the test unless exactly one reply comes back.
     */
    private fun send(type: String, requestId: String = "r1"): JSONObject =
        JSONObject(controller.handleIncomingJson("""{"type":"$type","requestId":"$requestId"}""").single().json)

    // What the microphone would have written to the recorder's output file.
    private fun record(bytes: ByteArray) {
        // Reaches the private field outputFile by reflection, so renaming that field in the
        // session makes this helper throw NoSuchFieldException.
        val output = NativeVoiceRecorderSession::class.java.getDeclaredField("outputFile").apply { isAccessible = true }
        (output.get(session) as File).writeBytes(bytes)
    }

    /**
     * Resets shared singletons so that state from one test cannot leak into the next.
     */
    @After
    fun tearDown() = TestSingletons.reset()

    @Test
    fun startAndStopReplyWithTheRecordingAsBase64M4a() {
        assertEquals("voice:started", send("voice:start").getString("type"))
        // A stop carrying a different requestId while r1 is recording is expected to answer busy,
        // and it must not end the recording, because the later stop with r1 still completes.
        assertEquals("busy", send("voice:stop", "other").getString("code"))
        // The bytes are non-empty so that they pass the raw size check, which rejects zero bytes.
        val audio = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        record(audio)

        val completed = send("voice:stop")
        assertEquals("voice:completed", completed.getString("type"))
        assertEquals("r1", completed.getString("requestId"))
        assertEquals("audio/mp4", completed.getString("mimeType"))
        // Expects the name voice-, then eight digits, a dash, six digits and .m4a.
        assertTrue(completed.getString("filename").matches(Regex("voice-\\d{8}-\\d{6}\\.m4a")))
        // The reply must carry the exact bytes of the file under standard Base64.
        assertEquals(Base64.getEncoder().encodeToString(audio), completed.getString("base64"))
        // A completed stop must return the session to IDLE.
        assertEquals(NativeVoiceRecorderPolicy.Phase.IDLE, session.phase)
    }

    @Test
    fun permissionCancelEmptyAndMalformedCommandsAnswerWithTheirEvents() {
        micAllowed = false
        assertEquals("permission_denied", send("voice:start").getString("code"))
        micAllowed = true

        assertEquals("voice:started", send("voice:start", "r2").getString("type"))
        // After a cancel there is nothing left to stop, so a stop with the same requestId answers
        // not_recording.
        assertEquals("voice:cancelled", send("voice:cancel", "r2").getString("type"))
        assertEquals("not_recording", send("voice:stop", "r2").getString("code"))

        // Nothing is written to the output file here, and the stop is expected to answer
        // stop_failed.
        send("voice:start", "r3")
        assertEquals("stop_failed", send("voice:stop", "r3").getString("code"))

        // Blank input and a command without a requestId both count as malformed.
        assertEquals("malformed", JSONObject(controller.handleIncomingJson(" ").single().json).getString("code"))
        assertEquals("malformed", JSONObject(controller.handleIncomingJson("""{"type":"voice:start"}""").single().json).getString("code"))
        assertEquals("unknown_command", send("voice:record").getString("code"))
        // A 65-character requestId is answered as unknown_command, not as malformed.
        assertEquals("unknown_command", send("voice:start", "x".repeat(65)).getString("code"))
    }

    @Test
    fun bridgeOnlyTrustsTheSiteAndReportsAnUnsupportedWebView() {
        assertTrue(NativeVoiceRecorderPolicy.isAllowedBridgeOrigin("https://www.lessons-app.example:443"))
        assertFalse(NativeVoiceRecorderPolicy.isAllowedBridgeOrigin("https://lessons-app.example:8443"))
        assertFalse(NativeVoiceRecorderPolicy.isAllowedBridgeOrigin("http://lessons-app.example"))
        assertFalse(NativeVoiceRecorderPolicy.isAllowedBridgeOrigin("https://lessons-app.example.evil.example"))

        var unsupported = false
        assertFalse(NativeVoiceWebMessageBridge.attach(WebView(app), controller, onUnsupported = { unsupported = true }))
        assertTrue(unsupported)
    }

    @Test
    fun recordingSizeAndMessageEscapingRules() {
        // The size limit is inclusive: zero fails, MAX_RAW_BYTES passes, and one byte more fails.
        assertFalse(NativeVoiceRecorderPolicy.isRawSizeAllowed(0))
        assertTrue(NativeVoiceRecorderPolicy.isRawSizeAllowed(NativeVoiceRecorderPolicy.MAX_RAW_BYTES))
        assertFalse(NativeVoiceRecorderPolicy.isRawSizeAllowed(NativeVoiceRecorderPolicy.MAX_RAW_BYTES + 1))
        // Key order does not matter, escaped quotes and backslashes in requestId are decoded, and
        // the spaces around type are kept.
        val parsed = NativeVoiceBridgeMessages.parseTypeAndRequestId("""{"requestId":"a\"b\\c","type":" voice:stop "}""")
        assertEquals(" voice:stop " to "a\"b\\c", parsed)
        val error = JSONObject(NativeVoiceBridgeMessages.error("a\"b", "x", "d".repeat(100)))
        assertEquals("a\"b", error.getString("requestId"))
        // A 100-character detail comes back cut to 80 characters, and the quote in requestId
        // survives a round trip through JSON.
        assertEquals(80, error.getString("detail").length)
    }
}
