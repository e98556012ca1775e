// Stand-in for the Android MQTT client, which no registry here serves: paho's MqttAsyncClient, with callbacks on main.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The context and ack are ignored here; the library's client instead uses the context to bind its
 * Android background service, which holds the connection.
 */
class MqttAndroidClient(context: Context, serverUri: String, clientId: String, ack: Ack) {

    private val client = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
    private val main = Handler(Looper.getMainLooper())

    fun setCallback(callback: MqttCallback) = client.setCallback(object : MqttCallback {
        override fun connectionLost(cause: Throwable?) { main.post { callback.connectionLost(cause) } }
        override fun deliveryComplete(token: IMqttDeliveryToken?) { main.post { callback.deliveryComplete(token) } }
        override fun messageArrived(topic: String?, message: MqttMessage?) { main.post { callback.messageArrived(topic, message) } }
    })

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener) =
        client.connect(options, userContext, onMain(listener))

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener) =
        client.subscribe(topic, qos, userContext, onMain(listener))

    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener) =
        client.publish(topic, message, userContext, onMain(listener))

    fun disconnect() = client.disconnect()

    fun close() = client.close()

    private fun onMain(listener: IMqttActionListener) = object : IMqttActionListener {
        override fun onSuccess(token: IMqttToken?) { main.post { listener.onSuccess(token) } }
        override fun onFailure(token: IMqttToken?, exception: Throwable?) { main.post { listener.onFailure(token, exception) } }
    }
}
