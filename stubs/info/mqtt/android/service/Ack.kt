// Stand-in for the Android MQTT client's Ack, which no registry here serves.
package info.mqtt.android.service

enum class Ack { AUTO_ACK }
