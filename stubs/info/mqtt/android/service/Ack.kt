// Stand-in for the Android MQTT service client's Ack (info.mqtt.android.service), which no registry here serves:
// just the constant that MainActivity uses.
package info.mqtt.android.service

enum class Ack { AUTO_ACK }
