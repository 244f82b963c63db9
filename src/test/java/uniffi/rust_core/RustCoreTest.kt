/*
 * Three round trips through the generated bindings. The first checks the alert box against a
 * sealing done with the JDK alone. The second takes a runner through registering, serving on its
 * own thread and stopping in both ways. The third checks that the sky backdrop settles and reports
 * a label only while the pointer is held on a mark. Each test stands alone, and the runner test
 * keeps its state in a fresh temporary folder.
 */
package uniffi.rust_core

import io.cyvavio.android.ui.backdrop.Frame
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.XECPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bindings' round trips through the native core (the stand-in in stubs/rust_core). */
@RunWith(RobolectricTestRunner::class)
class RustCoreTest {
    @get:Rule val dir = TemporaryFolder()

    /** Seals [body] to [pub] as a hub would, with the JDK: X25519, SHA-256, ChaCha20-Poly1305. */
    private fun seal(pub: ByteArray, body: ByteArray): ByteArray {
        // Turns an X25519 u-coordinate into 32 little-endian bytes. toByteArray is big-endian and
        // may lead with a zero sign byte, so a 33-byte result, once reversed, ends in that zero
        // and copyOf(32) drops it. A shorter result is padded with zeros at the high end.
        val le = { u: BigInteger -> u.toByteArray().reversedArray().copyOf(32) }
        val eph = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // X25519 keys are little-endian, so the recipient's bytes are reversed and read as an
        // unsigned number to rebuild its public key.
        val to = KeyFactory.getInstance("X25519")
            .generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, pub.reversedArray())))
        val shared = KeyAgreement.getInstance("X25519").run { init(eph.private); doPhase(to, true); generateSecret() }
        val ephPub = le((eph.public as XECPublicKey).u)
        // The key is SHA-256 over the shared secret, then the ephemeral public key, then the
        // recipient's key. alertOpen must hash the same bytes in the same order.
        val key = java.security.MessageDigest.getInstance("SHA-256").digest(shared + ephPub + pub)
        val c = Cipher.getInstance("ChaCha20-Poly1305")
        // The nonce is twelve zero bytes, and the key differs on each call because the ephemeral
        // pair is new each time.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(ByteArray(12)))
        // The sealed layout is the 32-byte ephemeral key, then the ciphertext with the 16-byte tag
        // that the JDK appends, so a 17-byte body seals to 65 bytes.
        return ephPub + c.doFinal(body)
    }

    @Test fun alertsOpenWhatWasSealedToTheirKey() {
        assertEquals("Hello, Zoë 🌌, from the native core", oxygenGreeting("Zoë 🌌"))
        val secret = alertNewSecret()
        val sealed = seal(alertPublicKey(secret), "ada/sky landed #7".toByteArray())
        assertEquals("ada/sky landed #7", alertOpen(secret, sealed)?.decodeToString())
        // A different secret derives a different key, so the tag fails and alertOpen gives null
        // instead of throwing.
        assertNull(alertOpen(alertNewSecret(), sealed))
        // Dropping the last byte cuts the tag, which gives null as well.
        assertNull(alertOpen(secret, sealed.copyOf(sealed.size - 1)))
    }

    @Test fun runnerRegistersServesAndStopsAsPhoneRunnerDoes() {
        val home = dir.newFolder("flow").path
        assertFalse(runnerIsRegistered(home))
        // Serving before registration must throw.
        assertThrows(RunnerException::class.java) { runnerServe(home) }
        val commitment = runnerRegister(home, "https://127.0.0.1:8443", "rt_1", "android-robolectric")
        assertEquals(64, commitment.length)
        assertTrue(runnerIsRegistered(home))
        assertEquals(listOf("wasm"), runnerTiers(home))
        // Serve blocks on its own thread until the owner stops it or the runner leaves the hub; it takes no jobs here.
        for (end in listOf({ runnerStop() }, { runnerLeave("off Wi-Fi", 60UL) })) {
            // The same home is served twice, once for each way of ending.
            val serving = thread { runnerServe(home) }
            // After 200 ms the thread must still be alive, which shows that serve blocks.
            serving.join(200)
            assertTrue(serving.isAlive)
            assertEquals(emptyList<String>(), runnerRunning())
            end()
            // Each way of ending must let serve return within five seconds.
            serving.join(5_000)
            assertFalse(serving.isAlive)
        }
        val e = assertThrows(RunnerException::class.java) {
            // Registering again, at a path inside the registered home, is expected to fail with
            // this message.
            runnerRegister(File(home, "runner").path, "https://127.0.0.1:8443", "rt_2", "android-robolectric")
        }
        assertTrue(e.message, e.message!!.startsWith("cannot keep the registration"))
    }

    @Test fun skySettlesAndNamesTheMarkUnderThePointer() {
        val events = listOf(SkyEvent(0u, 1u, 2.5f, 3u), SkyEvent(1u, 4u, 0f, 1u))
        Backdrop.sky(listOf("ada/sky", "ada/sea"), events, 0f, 0f, false).use { b ->
            b.resize(320f, 120f)
            var steps = 0
            // step returns true while the scene still moves, so the loop counts frames until it
            // settles.
            while (b.step(1 / 30f)) steps++
            assertTrue("settles after $steps steps", steps in 10..3000)
            val f = Frame.of(b.frame())
            // marks comes in runs of 8 values and links in runs of 12, with at least four marks.
            assertTrue(f.marks.size >= 4 * 8 && f.marks.size % 8 == 0 && f.links.size % 12 == 0)
            assertNull(b.label())
            // The first two values of marks are passed as the pointer position, with the button
            // held.
            b.point(f.marks[0], f.marks[1], true)
            assertEquals("ada/sky", b.label()?.text)
            // Pointing brings the scene back into motion, so step returns true again.
            assertTrue(b.step(1 / 30f))
            b.point(f.marks[0], f.marks[1], false)
            assertNull(b.label())
        }
    }
}
