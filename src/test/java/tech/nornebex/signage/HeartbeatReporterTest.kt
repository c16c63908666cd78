/*
 * Drives HeartbeatReporter against a LocalRuntimeServer on localhost. A handler records each
 * dispatched command as its name and payload. After each enqueue, awaitHeartbeats blocks until the
 * reporter's executor has drained, and only then are the server's bodies and the recorded commands
 * checked. Each reply is queued before its heartbeat is sent, because the server takes one queued
 * reply per request and otherwise answers 200 with an empty object.
 */
package tech.nornebex.signage

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeartbeatReporterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val commands = mutableListOf<String>()

    @Test
    fun `a heartbeat is posted and the commands of its answer reach the handler`() {
        LocalRuntimeServer().use { server ->
            HeartbeatReporter.setCommandHandler { name, payload -> commands += "$name $payload" }

            // No runtime URL yet: nothing is sent.
            HeartbeatReporter.enqueue(context, "{}")
            awaitHeartbeats()
            assertTrue(server.bodies.isEmpty())

            PlayerConfig(context).runtimeUrl = server.url
            // Of the four entries, the one without a command and the one with an empty command are
            // dropped, so only two reach the handler; restart_activity has no payload and shows as
            // null.
            server.reply(200, """{"data":{"commands":[{"command":"reload_page","payload":{"why":"test"}},""" +
                """{"payload":{}},{"command":""},{"command":"restart_activity"}]}}""")
            HeartbeatReporter.enqueue(context, """{"recoveryStreak":1}""")
            awaitHeartbeats()
            assertEquals(listOf("""{"recoveryStreak":1}"""), server.bodies.toList())
            assertEquals(listOf("""reload_page {"why":"test"}""", "restart_activity null"), commands)

            // A rejected heartbeat dispatches nothing, whatever its body says.
            commands.clear()
            server.reply(503, """{"data":{"commands":[{"command":"reload_page"}]}}""")
            HeartbeatReporter.enqueue(context, "{}")
            awaitHeartbeats()
            // Two, not three: the first enqueue had no runtime URL and sent nothing, so the server
            // saw only the second and this third heartbeat.
            assertEquals(2, server.bodies.size)
            assertTrue(commands.isEmpty())
        }
    }
}
