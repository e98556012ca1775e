/*
 * An Android screen that connects to an MQTT broker, subscribes to one topic and shows sensor
 * readings parsed from each JSON message. onCreate prepares a SoundPool with a warning sound and
 * calls connect. connect builds the client, installs the message callback and starts an
 * asynchronous connect; only when that succeeds does it subscribe. Each message updates the text
 * views, and a change in its warning level shows or hides a warning label and starts or pauses a
 * looping sound. A lost connection closes the client and runs connect again.
 */
package com.dravovel.loratocloud

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient

import kotlin.random.Random

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private  lateinit var mqttClient: MqttAndroidClient
    private lateinit var soundPool: SoundPool
    /**
     * Warning level of the previous message. The sound is started or paused only when a new level
     * differs from this one, so repeated equal levels do nothing. It starts at 0, so a first
     * message with warning 0 changes nothing.
     */
    var lastWarning = 0;
    /**
     * Stream id returned by the latest warning play call, kept so the loop can be paused when the
     * level drops to 0 or below.
     */
    var warningStreamId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Lets content draw behind the system bars, and clears the navigation bar colour and
        // contrast scrim so the bar shows through.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.TRANSPARENT)
        getWindow().setNavigationBarContrastEnforced(false)

        var soundId = 0
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()

        soundId = soundPool.load(assets.openFd("warning.mp3"), 1)


        // The activity is passed both as the owner of the client and as the Context for
        // MqttAndroidClient.
        connect(soundPool, soundId, this, this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // The sound pool is released first; a disconnect failure is only printed.
        soundPool.release()
        try {
            mqttClient.disconnect()
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Subscription is asynchronous, and success or failure is only logged, not retried. QoS
     * defaults to 1.
     */
    private fun subscribe (activity: MainActivity, topic: String, qos: Int = 1) {
        try {
            activity.mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }


    /**
     * Sends msg as the payload bytes with QoS 1 by default, not retained. On failure it logs and
     * shows a short toast asking the user to check the network connection.
     */
    private fun publish(activity: MainActivity, topic: String, msg: String, qos: Int = 1, retained: Boolean = false) {
        try {
            val message = MqttMessage()
            message.payload = msg.toByteArray()
            message.qos = qos
            message.isRetained = retained
            activity.mqttClient.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "$msg published to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to publish $msg to $topic")
                    Toast.makeText(activity.applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }
    /**
     * Each of the length positions picks a uniform index from 0 to 61 into allowedChars; length 16
     * yields 16 characters, and length 0 yields an empty string.
     */
    private fun generateRandomString(length: Int): String {
        val allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..length)
            .map { Random.nextInt(allowedChars.length) }
            .map(allowedChars::get)
            .joinToString("")
    }

    private fun connect (   soundPool: SoundPool,
                            soundId: Int, activity: MainActivity, context: Context)
    {
        // Loop -1 repeats the sound endlessly; the stream is paused at once, and its id stays
        // local to this call.
        var streamId = soundPool.play(soundId, 1f, 1f, 0, -1, 1f)
        soundPool.pause(streamId)

        val serverUri = activity.resources.getString(R.string.serverUri)
        var textView = activity.findViewById<TextView>(R.id.displayText)
        var textViewWarning = activity.findViewById<TextView>(R.id.TextViewWarning)
        var TemValueTextView = activity.findViewById<TextView>(R.id.TemValueTextView)
        var HumValueTextView = activity.findViewById<TextView>(R.id.HumValueTextView)
        var ADC1ValueTextView = activity.findViewById<TextView>(R.id.ADC1ValueTextView)
        var ADC2ValueTextView = activity.findViewById<TextView>(R.id.ADC2ValueTextView)
        // Captured by the callback, so the value lives across messages. If parsing throws before
        // the warning key is read, the previous value is compared again.
        var warning = 0
        // A random suffix gives every connect, including each reconnect, a fresh client id.
        val clientId = "kotlin-client-" + generateRandomString(16)
        print("clientId: $clientId")
        activity.mqttClient = MqttAndroidClient(context, serverUri, clientId, Ack.AUTO_ACK)

        activity.mqttClient.setCallback(object : MqttCallback {
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // The raw payload is shown before parsing, so even non-JSON text appears.
                textView.text = message.toString()
                Log.d("message",message.toString())
                try {
                    // Expects {"data":{"adc1","adc2","dht11_t","dht11_h","warning"}}. A missing
                    // key throws JSONException, which is caught, and views set before the failing
                    // key keep their new text. For example, dht11_t 23.46 shows "23.5 °C" and adc1
                    // 1.23456 shows "1.235 V".
                    val jsonObject = JSONObject(message.toString())
                    val dataObject = jsonObject.getJSONObject("data")

                    val adc1 = dataObject.getDouble("adc1")
                    val adc2 = dataObject.getDouble("adc2")
                    val temperature = dataObject.getDouble("dht11_t")
                    val humidity = dataObject.getDouble("dht11_h")

                    TemValueTextView.text = String.format("%.1f °C", temperature)
                    // %% in the format yields a literal percent sign.
                    HumValueTextView.text = String.format("%.1f %%", humidity)
                    ADC1ValueTextView.text = String.format("%.3f V", adc1)
                    ADC2ValueTextView.text = String.format("%.3f V", adc2)
                    warning = dataObject.getInt("warning")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // With lastWarning 0, a message with warning 1 shows the label and starts the
                // loop. A second message with 1 does nothing, and a later message with 0 hides the
                // label and pauses that stream.
                if (warning != activity.lastWarning){
                    activity.lastWarning = warning
                    if (warning > 0){
                        textViewWarning.visibility = View.VISIBLE
                        System.out.println("play")
                        activity.warningStreamId = soundPool.play(soundId, 1f, 1f, 0, -1, 1f)
                    }
                    else {
                        textViewWarning.visibility = View.INVISIBLE
                        System.out.println("pause")
                        soundPool.pause(activity.warningStreamId)
                    }
                }
            }
            // The old client is closed, and connect builds a new client, callback and connect
            // attempt from scratch.
            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                activity.mqttClient.close()
                connect(soundPool, soundId, activity, activity.applicationContext)
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        val options = MqttConnectOptions()
        options.userName = "emqx"
        options.password = "YOUR_MQTT_PASSWORD".toCharArray()
        try {
            // The listener runs asynchronously; on failure only a log line is written and no retry
            // is made here.
            activity.mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    // The topic is read only after a successful connect, so the subscription never
                    // precedes the connection.
                    val topic = activity.resources.getString(R.string.iotTopic)
                    subscribe(activity, topic)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Log tag shared by the MQTT log lines in this class.
         */
        const val TAG = "AndroidMqttClient"
    }
}
