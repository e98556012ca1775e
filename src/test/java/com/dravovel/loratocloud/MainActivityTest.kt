/*
 * Tests MainActivity against a live MQTT broker, with a second paho client acting as the gateway
 * that publishes JSON readings to the app's topic. Each test builds its own activity on first use.
 * Each test also pumps the main looper until the app's screen reflects the readings, which covers
 * value formatting, ignored non-JSON, the warning view and reconnection.
 */
package com.dravovel.loratocloud

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val gateway by lazy { client(MqttClient.generateClientId()) }

    private fun client(id: String) = MqttClient(activity.getString(R.string.serverUri), id, MemoryPersistence()).apply { connect() }
    /**
     * Uses QoS 1 and no retain flag, so a message published before the app has subscribed is lost;
     * send therefore repeats it.
     */
    private fun publish(payload: String) = gateway.publish(activity.getString(R.string.iotTopic), payload.toByteArray(), 1, false)
    /**
     * Runs 50 rounds of about 20 ms each, roughly a second, for broker delivery and for the looper
     * to run the posted callbacks.
     */
    private fun idle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    private fun connectionLost() = ShadowLog.getLogsForTag(MainActivity.TAG).any { it.msg.startsWith("Connection lost") }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun values() = listOf(R.id.TemValueTextView, R.id.HumValueTextView, R.id.ADC1ValueTextView, R.id.ADC2ValueTextView).map(::text)
    private fun warning() = activity.findViewById<View>(R.id.TextViewWarning).visibility
    /**
     * For t = 23.44 this gives adc2 2.344 and dht11_h 63.44, which show as "2.344 V" and "63.4 %".
     */
    private fun reading(t: Double, warning: Int) = """{"data":{"adc1":1.2345,"adc2":${t / 10},"dht11_t":$t,"dht11_h":${t + 40},"warning":$warning}}"""

    // until shown: the app subscribes a while after it starts
    private fun send(payload: String) {
        // Gives up to 20 tries, about 20 seconds; the raw payload showing in displayText proves
        // that it arrived.
        repeat(20) {
            if (text(R.id.displayText) == payload) return
            publish(payload)
            idle()
        }
        fail("never shown: $payload")
    }

    @Test
    fun startsEdgeToEdgeWithTheWarningHidden() {
        assertEquals(listOf("", "", "", "", ""), values() + text(R.id.displayText))
        assertEquals(View.INVISIBLE, warning())
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    }

    @Test
    fun showsEachReadingFormatted() {
        send(reading(23.44, 0))
        assertEquals(listOf("23.4 °C", "63.4 %", "1.235 V", "2.344 V"), values())
        // A non-JSON payload still appears in displayText but leaves the formatted values
        // untouched.
        send("not json")
        assertEquals("23.4 °C", text(R.id.TemValueTextView))
        send(reading(-5.0, 0))
        // Starting from -5.0, humidity is 35.0 and adc2 is -0.5, which is padded to three
        // decimals.
        assertEquals(listOf("-5.0 °C", "35.0 %", "1.235 V", "-0.500 V"), values())
        assertFalse(connectionLost())
    }

    @Test
    fun showsTheWarningWhileTheGatewayReportsOne() {
        send(reading(30.0, 1))
        assertEquals(View.VISIBLE, warning())
        send(reading(31.0, 0))
        assertEquals(View.INVISIBLE, warning())
        // Once the activity is destroyed, a later warning reading must not change the view.
        controller.destroy()
        publish(reading(32.0, 1))
        idle()
        assertEquals(View.INVISIBLE, warning())
    }

    @Test
    fun reconnectsWhenTheBrokerClosesTheConnection() {
        // Captures stdout so the client id that the app prints can be read back.
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        send(reading(20.0, 0))
        // the broker drops the app for a client with its id
        client(out.toString().substringAfter("clientId: ").take(30))
        // This only succeeds if the app reconnected and subscribed again.
        send(reading(21.0, 0))
        assertEquals("21.0 °C", text(R.id.TemValueTextView))
        assertTrue(connectionLost())
    }
}
