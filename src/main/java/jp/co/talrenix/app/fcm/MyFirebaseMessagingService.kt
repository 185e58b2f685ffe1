/*
 * Turns each FCM message that carries a notification payload into a system notification on
 * CHANNEL_ID. It downloads the optional image over HTTP, copies a "url" data entry into the app's
 * launch intent, and wraps that intent in a PendingIntent. onNewToken creates the channel with
 * high importance if it is missing, and createNotificationChannel registers the same ID with
 * default importance and a name taken from resources. Messages that have no notification part
 * produce nothing here.
 */
package jp.co.talrenix.app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

import jp.co.talrenix.app.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {

        // FCM チャンネルID
        private const val CHANNEL_ID = "jp.co.talrenix.blewebview.fcm.CHANNEL"

    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val firebaseNotification = remoteMessage.notification
        // Data-only messages fall through this check and show no notification.
        if (firebaseNotification != null) {

            // テキスト構築
            val title = firebaseNotification.title
            val body = firebaseNotification.body

            // 画像取得
            var image: Bitmap? = null
            val imageUrl = firebaseNotification.imageUrl
            if (imageUrl != null) {
                // The download runs synchronously inside onMessageReceived, and any failure yields
                // null, so the notification is then posted without a picture.
                image = getBitmapFromUrl(imageUrl.toString())
            }

            // 渡したい情報を構築
            val data = remoteMessage.data

            // 通知から起動するアプリのIntent
            val intent = packageManager.getLaunchIntentForPackage(packageName)

            // 渡したい情報をIntentに設定
            if (data.containsKey("url") && intent != null) {
                // Only the "url" entry is forwarded, and all other data keys are dropped. If the
                // package has no launch intent, nothing is attached.
                intent.putExtra("url", data["url"])
            }

            // 起動フラグを設定
            intent?.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent whose extras are replaced by the latest message. Tapping an older
            // notification therefore opens the newest url.
            val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // 通知の構築
            val builder = NotificationCompat.Builder(
                this, CHANNEL_ID
            )

            // テキストの追加
            builder
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)

            // 画像があればビットマップとして設定
            if (image != null) {
                builder.setLargeIcon(image)
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .bigLargeIcon(null as Bitmap?)
                )
            }

            val notification = builder.build()

            // The notification is posted with the fixed ID 0, so each new message replaces the
            // previous notification instead of stacking.
            val notificationManager =
                getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager

            // 通知実行
            notificationManager
                .notify(
                    0, notification
                )
        }

    }

    override fun onNewToken(token: String) {
        Log.i("SampleFCM", "token refreshed")

        // チャンネルが未登録なら作成
        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        var channel = notificationManager
            .getNotificationChannel(
                CHANNEL_ID
            )
        // getNotificationChannel returns null until the channel is registered. Once created, the
        // channel keeps its importance, because the system ignores importance changes on an
        // existing channel.
        if (channel == null) {
            channel = NotificationChannel(
                CHANNEL_ID,
                "プッシュ通知用のチャンネルです",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    // 通知チャンネルの作成
    fun createNotificationChannel() {

        // If onNewToken already registered CHANNEL_ID, this call can update the channel's name but
        // leaves its high importance in place.
        val name = getString(R.string.channel_name)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(
            CHANNEL_ID, name, importance
        )
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        val notificationManager =
            getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
        notificationManager.createNotificationChannel(
            mChannel
        )
    }

    // 画像を取得するメソッド
    private fun getBitmapFromUrl(imageUrl: String): Bitmap? {

        var bitmap: Bitmap? = null
        var conn: HttpURLConnection? = null

        try {
            val url = URL(imageUrl)

            conn = url.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            val inStream = conn.inputStream
            // use closes the stream after decoding. decodeStream returns null for data it cannot
            // decode, which leads to the same no-image path as an exception.
            bitmap = inStream.use { BitmapFactory.decodeStream(it) }
        } catch(e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block disconnects on success and on failure alike, and it skips the call
            // when the URL or the connection could not be created.
            conn?.disconnect()
        }

        return bitmap
    }

}
