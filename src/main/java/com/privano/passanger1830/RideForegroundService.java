/*
 * Runs a long-lived foreground service that keeps a socket.io connection to a server whose address
 * comes from shared preferences. It joins a room named by the stored "uid" and turns incoming
 * "api_service" events into a sound, a brief screen wake-up and a high-priority notification.
 * onCreate registers the notification channel, takes a partial wake lock, enters the foreground
 * and connects. onStartCommand reconnects when the socket is down, and onDestroy detaches
 * listeners and releases the lock. The socket, the isConnecting flag and the single MediaPlayer
 * are shared between socket callbacks and lifecycle methods, and most actions alert only when the
 * event's room equals the stored uid.
 */
package com.privano.passanger1830;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class RideForegroundService extends Service {

    /**
     * The foreground notification and every ride notification post on this channel, so it must
     * match the id passed to createNotificationChannel.
     */
    private static final String CHANNEL_ID = "taxi_driver_channel";

    private static final String TAG = "TAXI_SERVICE";

    /**
     * Replaced each time connectSocket passes its guards; the previous instance is detached and
     * closed first.
     */
    private Socket socket;

    /**
     * At most one player is alive at a time; playSound or the completion listener releases it and
     * resets this field to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Set before a socket is built and cleared only by the disconnect listener or a bad URL, so
     * while it is true every connectSocket call returns at once.
     */
    private boolean isConnecting = false;

    /**
     * Partial lock taken in onCreate and released only in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Differs from the 9999 used by showRideNotification, so ride alerts never replace the ongoing
     * service notification.
     */
    private static final int FOREGROUND_ID = 5001;

    @Override
    public void onCreate() {

        super.onCreate();

        // On Android 8 and later the channel must exist before startForeground posts a
        // notification on it.
        createNotificationChannel();

        acquireWakeLock();

        // Entering the foreground before connecting keeps the process at foreground priority while
        // the socket runs.
        startForeground(
                FOREGROUND_ID,
                createForegroundNotification()
        );

        connectSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

        // A repeated start request rebuilds a dropped connection; connectSocket itself returns
        // early while an attempt is in flight or the socket is up.
        if (socket == null || !socket.connected()) {
            connectSocket();
        }

        Log.e("TEST_APP", "SERVICE onStartCommand");

        String uid = prefs.getString("uid", "");

        Log.e("TEST_APP", "SERVICE UID => " + uid);

        // The system recreates the service after killing it and passes a null intent, which is
        // harmless because the intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        try {

            if (socket != null) {

                // Removing all listeners first means the disconnect below does not run the
                // EVENT_DISCONNECT handler during teardown.
                socket.off();

                socket.disconnect();

                socket.close();
            }

            // acquireWakeLock may return without creating a lock, and releasing a lock that is not
            // held throws.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start requests.
        return null;
    }

    private void playSound(String type){

        try {

            // Releasing the previous player lets a new sound cut off the old one and frees its
            // native resources.
            if (mediaPlayer != null) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Zero is never a valid resource id, so it marks an unmapped type. For example,
            // "service_completed" has no case here, which is why the dispatcher passes "completed"
            // instead.
            int soundRes = 0;

            switch (type) {

                case "driver_accepted_service":
                    soundRes = R.raw.success;
                    break;

                case "driver_arrived":
                    soundRes = R.raw.success;
                    break;

                case "start_service":
                    soundRes = R.raw.success;
                    break;

                case "completed":
                    soundRes = R.raw.success;
                    break;

                case "cancel_service":
                    soundRes = R.raw.cancel;
                    break;

                case "new_message":
                    soundRes = R.raw.message;
                    break;
            }

            if (soundRes == 0) return;

            mediaPlayer = MediaPlayer.create(
                    this,
                    soundRes
            );

            mediaPlayer.setLooping(false);

            // Frees the player once the sound ends and clears the field so the next playSound does
            // not release it a second time.
            mediaPlayer.setOnCompletionListener(mp -> {

                mp.release();

                mediaPlayer = null;
            });

            mediaPlayer.start();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void wakeUpScreen() {

        try {

            PowerManager pm =
                    (PowerManager) getSystemService(
                            Context.POWER_SERVICE
                    );

            if (pm == null) return;

            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on even when the device
            // is asleep, and ON_AFTER_RELEASE keeps it lit a little after release.
            PowerManager.WakeLock wl =
                    pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            "taxiapp:WAKEUP"
                    );

            // The timeout releases the lock automatically after 5000 ms, so no explicit release is
            // needed.
            wl.acquire(5000);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sends the uid as a string, whereas the connect listener sends it as an integer. For uid "42"
     * this gives {"room":"42"} here and {"room":42} there.
     */
    private void joinRoom() {

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

        String uid = prefs.getString("uid", "");

        Log.e("TEST_APP", "JOIN ROOM => " + uid);

        try {

            JSONObject obj = new JSONObject();

            obj.put("room", uid);

            socket.emit("connected", obj);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * synchronized together with isConnecting stops onCreate and onStartCommand from starting two
     * overlapping connection attempts.
     */
    private synchronized void connectSocket() {

        if (isConnecting) return;

        if (socket != null && socket.connected()) return;

        try {

            isConnecting = true;

            IO.Options options = new IO.Options();

            // Retries forever, waiting 3 s between attempts, and abandons a single connect attempt
            // after 20 s.
            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 3000;
            options.timeout = 20000;

            // Detaching and closing the old socket stops its callbacks from firing alongside those
            // of the new socket stored in the same field.
            if (socket != null) {

                socket.off();

                socket.close();
            }

            // socket_url is read on every rebuild, so a changed value takes effect on the next
            // reconnect; the built-in default is used only when no value is stored.
            socket = IO.socket(
                    getSharedPreferences("app", MODE_PRIVATE)
                            .getString("socket_url", "http://203.0.113.10:8080"),
                    options
            );

            // Runs on every connect, including automatic reconnects, so the room is rejoined after
            // each drop.
            socket.on(Socket.EVENT_CONNECT, args -> {

                Log.e("TEST_APP", "SOCKET CONNECTED");

                SharedPreferences prefs =
                        getSharedPreferences("app", MODE_PRIVATE);

                String uid = prefs.getString("uid", "");

                Log.e("TEST_APP", "JOIN UID => " + uid);

                try {

                    JSONObject obj = new JSONObject();

                    // An empty or non-numeric uid makes parseInt throw NumberFormatException,
                    // which the catch below swallows, so no join is sent in that case.
                    obj.put("room", Integer.parseInt(uid));

                    socket.emit("connected", obj);

                    Log.e("TEST_APP", "JOIN ROOM => " + uid);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {

                Log.e("TEST_APP", "CONNECT ERROR");
            });

            socket.on("error", args -> {

                Log.e("TEST_APP", "SOCKET ERROR");
            });

            socket.on(Socket.EVENT_DISCONNECT, args -> {

                Log.e(TAG, "DISCONNECTED");

                // Clearing the flag here lets a later onStartCommand build a fresh socket.
                isConnecting = false;
            });

            if (socket.connected()) {

                Log.e("TEST_APP", "ALREADY CONNECTED -> JOIN ROOM");

                joinRoom();
            }

            // Payloads are JSON objects with "action", "room" and an optional "data" object;
            // driver details for an acceptance are read from the top level, not from "data".
            socket.on("api_service", args -> {

                try {

                    // This first block only logs; it is a separate try so that a logging failure
                    // cannot stop the dispatch below.
                    if (args.length > 0) {

                        Log.e("TEST_APP", "RAW DATA => " + args[0].toString());

                        JSONObject socketData = (JSONObject) args[0];

                        String room = String.valueOf(socketData.opt("room"));

                        String action = socketData.optString("action", "");

                        Log.e("TEST_APP", "ROOM => " + room);
                        Log.e("TEST_APP", "ACTION => " + action);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    if (args.length == 0) return;

                    // A payload that is not a JSONObject throws ClassCastException here, and the
                    // event is dropped by the catch.
                    JSONObject socketData = (JSONObject) args[0];

                    String action = socketData.optString("action", "");

                    // String.valueOf turns a numeric room 42 into "42", which matches uid "42"; a
                    // missing room becomes "null" and matches no numeric uid.
                    String room = String.valueOf(socketData.opt("room"));

                    JSONObject data =
                            socketData.optJSONObject("data");

                    Log.e(TAG, "ACTION => " + action);
                    Log.e(TAG, "ROOM => " + room);
                    Log.e(TAG, "DATA => " + data);

                    // New messages alert without any room check, unlike the branches below.
                    if (action.equals("new_message")) {

                        playSound("new_message");

                        wakeUpScreen();

                        String body = "";

                        if (data != null) {

                            body = data.optString(
                                    "content",
                                    ""
                            );
                        }

                        showRideNotification(
                                "پیام جدید",
                                body,
                                "0"
                        );
                    }else if (action.equals("driver_accepted_service")) {

                        // Missing fields default to empty strings, so the notification still shows
                        // its labels with blanks.
                        String driver_name = socketData.optString("driver_name",  "");
                        String plaque = socketData.optString("plaque",  "");
                        String car_color = socketData.optString("car_color",  "");
                        String car_name = socketData.optString("car_name", "");

                        SharedPreferences prefs =
                                getSharedPreferences("app", MODE_PRIVATE);

                        String uid = prefs.getString("uid", "");

                        Log.e("TEST_APP", "UID => " + uid);
                        Log.e("TEST_APP", "ROOM => " + room);

                        // Both sides are trimmed, so room " 42" still matches uid "42".
                        if (room.trim().equals(uid.trim())) {

                            Log.e("TEST_APP", "PRIVATE SERVICE MATCHED");

                                playSound("driver_accepted_service");

                                wakeUpScreen();

                                showRideNotification(
                                        "پذیرش سرویس توسط سفیر",
                                        "راننده : " +
                                                driver_name +
                                                "\n" +

                                                "با پلاک : " +
                                                plaque +
                                                "\n" +

                                                "با خودرو : " +
                                                car_name +
                                                "\n" +

                                                "به رنگ : " +
                                                car_color +
                                                "\n" +

                                                "سرویس شما را پذیرفت"
                                        ,

                                        "0"
                                );

                        }

                    } else if (action.equals("driver_arrived")) {

                        // Arrival, start and completion only play a sound, with no room check,
                        // wake-up or notification; arrival reuses the message sound.
                        playSound("new_message");


                    } else if (action.equals("start_service")) {

                        playSound("completed");

                    } else if (action.equals("service_completed")) {

                        playSound("completed");

                    } else if (action.equals("cancel_service")) {

                        // Both cancel branches alert only when a "data" object is present and the
                        // room matches; the contents of "data" are not read.
                        if (data != null) {


                            SharedPreferences prefs =
                                    getSharedPreferences("app", MODE_PRIVATE);

                            String uid = prefs.getString("uid", "");

                            if (room.trim().equals(uid.trim())) {

                                playSound("cancel_service");

                                wakeUpScreen();

                                showRideNotification(
                                        "انصراف از سرویس",
                                        "سرویس شما توسط اپراتور کنسل گردید",
                                        "0"
                                );
                            }
                        }

                    }else if (action.equals("service_canceled_by_driver")) {

                        if (data != null) {


                            SharedPreferences prefs =
                                    getSharedPreferences("app", MODE_PRIVATE);

                            String uid = prefs.getString("uid", "");

                            if (room.trim().equals(uid.trim())) {

                                playSound("cancel_service");

                                wakeUpScreen();

                                showRideNotification(
                                        "انصراف از سرویس",
                                        "سرویس شما توسط راننده کنسل گردید",
                                        "0"
                                );
                            }
                        }

                    }else if (action.equals("chat_service")) {

                        // Chat alerts need "data" for the message text; a missing "content" gives
                        // an empty body.
                        if (data != null) {

                            String content =
                                    data.optString("content", "");

                            SharedPreferences prefs =
                                    getSharedPreferences("app", MODE_PRIVATE);

                            String uid = prefs.getString("uid", "");

                            if (room.trim().equals(uid.trim())) {

                                playSound("new_message");

                                wakeUpScreen();

                                showRideNotification(
                                        "پیام جدید",
                                        content,
                                        "0"
                                );
                            }
                        }

                    } else {

                        // Unrecognised actions are only logged.
                        Log.e(TAG, "UNKNOWN ACTION => " + action);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            });

            Log.e("TEST_APP", "TRY SOCKET CONNECT");

            socket.connect();

        } catch (URISyntaxException e) {

            // A malformed URL clears the flag so a later call can try again, for example after
            // socket_url is corrected.
            isConnecting = false;

            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {

        // Channels exist only from API 26; on older versions the builder priorities set below take
        // their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            if (manager == null) return;

            // Once a channel with this id exists, later calls do not change its importance or
            // sound, so these settings apply only at first creation.
            NotificationChannel channel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Taxi Driver Service",
                            NotificationManager.IMPORTANCE_HIGH
                    );

            channel.setDescription("Driver background service");

            channel.enableVibration(true);

            Uri soundUri =
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                    );

            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(
                                    AudioAttributes.USAGE_NOTIFICATION
                            )
                            .build();

            channel.setSound(
                    soundUri,
                    audioAttributes
            );

            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC
            );

            manager.createNotificationChannel(channel);
        }
    }

    private Notification createForegroundNotification() {

        // The package's launch intent can be null, in which case MainActivity is targeted
        // directly.
        Intent intent =
                getPackageManager().getLaunchIntentForPackage(
                        getPackageName()
                );

        if (intent == null) {

            intent = new Intent(
                    this,
                    MainActivity.class
            );
        }

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and
        // CLEAR_TOP reuses an existing instance instead of stacking a new one.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // Request code 100 keeps this pending intent apart from codes 1 and 2 used by ride
        // notifications; FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        100,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE
                );

        // The notification is ongoing so the user cannot swipe it away while the service runs.
        return new NotificationCompat.Builder(
                this,
                CHANNEL_ID
        )

                .setContentTitle("تاکسی اینترنتی")

                .setContentText(
                        "برای درخواست سرویس انتخاب کنید"
                )

                .setSmallIcon(
                        R.drawable.ic_notification
                )

                .setPriority(
                        NotificationCompat.PRIORITY_HIGH
                )

                .setCategory(
                        NotificationCompat.CATEGORY_CALL
                )

                .setVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC
                )

                .setSound(
                        RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_NOTIFICATION
                        )
                )

                .setFullScreenIntent(
                        pendingIntent,
                        true
                )

                .setOngoing(true)

                .setContentIntent(
                        pendingIntent
                )

                .build();
    }

    /**
     * Every alert uses notification id 9999, so the newest replaces the previous one. All call
     * sites pass requestId "0".
     */
    private void showRideNotification(
            String title,
            String contentText,
            String requestId
    ) {

        Uri defaultSoundUri =
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                );

        Intent acceptIntent = new Intent(
                RideForegroundService.this,
                MainActivity.class
        );

        acceptIntent.putExtra(
                "action",
                "accept"
        );

        acceptIntent.putExtra(
                "ride_id",
                requestId
        );

        // With request code 1 and FLAG_UPDATE_CURRENT, each call overwrites the extras of the same
        // pending intent instead of creating a new one.
        PendingIntent acceptPendingIntent =
                PendingIntent.getActivity(
                        this,
                        1,
                        acceptIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE
                );

        Intent rejectIntent = new Intent(
                RideForegroundService.this,
                MainActivity.class
        );

        rejectIntent.putExtra(
                "action",
                "reject"
        );

        rejectIntent.putExtra(
                "ride_id",
                requestId
        );

        PendingIntent.getActivity(
                this,
                2,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
        );

        // On a locked or idle device, the full-screen intent opens MainActivity with extras
        // action=accept and the ride_id; auto-cancel removes the alert once the user acts on it.
        Notification notification =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_ID
                )

                        .setSmallIcon(
                                R.drawable.ic_notification
                        )

                        .setContentTitle(title)

                        .setContentText(contentText)

                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(contentText)
                                        .setBigContentTitle(title)
                        )

                        .setPriority(
                                NotificationCompat.PRIORITY_MAX
                        )

                        .setCategory(
                                NotificationCompat.CATEGORY_CALL
                        )

                        .setVisibility(
                                NotificationCompat.VISIBILITY_PUBLIC
                        )

                        .setSound(defaultSoundUri)

                        .setFullScreenIntent(
                                acceptPendingIntent,
                                true
                        )

                        .setAutoCancel(true)

                        .setOngoing(false)

                        .build();

        NotificationManager manager =
                (NotificationManager)
                        getSystemService(
                                NOTIFICATION_SERVICE
                        );

        // notify is skipped when the system service is unavailable, so the alert is dropped
        // without an error.
        if (manager != null) {

            manager.notify(
                    9999,
                    notification
            );
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off so socket callbacks keep
     * arriving. It is acquired without a timeout and held until onDestroy.
     */
    private void acquireWakeLock() {

        PowerManager pm =
                (PowerManager) getSystemService(
                        Context.POWER_SERVICE
                );

        if (pm == null) return;

        wakeLock =
                pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "taxiapp:wakelock"
                );

        wakeLock.acquire();
    }
}
