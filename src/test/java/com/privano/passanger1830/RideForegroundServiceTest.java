/*
 * Robolectric tests for RideForegroundService, covering its notifications, wake locks, sounds and
 * socket. Each test writes the uid and socket_url preferences, then builds the service with
 * create(). Tests reach the private socket field by reflection and call its "api_service" listener
 * directly with JSON, so no server is needed. The results are read from the private mediaPlayer
 * field and from notification 9999. One test starts a node stub server on a free port to check a
 * real connection and room join.
 */
package com.privano.passanger1830;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;

import io.socket.client.Socket;
import io.socket.thread.EventThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RideForegroundServiceTest {

    /**
     * Every helper reads and writes through this application, including the "app" preferences the
     * service is expected to read.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Set by create(). The destroy test nulls it so that tearDown does not destroy the service a
     * second time.
     */
    private ServiceController<RideForegroundService> controller;

    private RideForegroundService service;

    @Before
    public void setUp() {
        // Port 1 is closed here: the service's socket retries in the background and reaches nothing.
        prefs("42", "http://127.0.0.1:1");
        // Every data source gets a 1000 ms clip that prepares with no delay, so whatever sound
        // resource the service loads can be set and played in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void launchStartsTheService() {
        // setup() drives the activity through onCreate. Robolectric only records the started
        // service instead of running it, so the next started service is the one to check.
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(RideForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void onCreateShowsTheForegroundNotificationAndHoldsAPartialWakeLock() {
        create();

        assertNotNull(notificationManager().getNotificationChannel("taxi_driver_channel"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("taxiapp:wakelock", shadowOf(wakeLock).getTag());
        // The service's foreground notification id. Ride notifications use the separate id 9999.
        assertEquals(5001, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("تاکسی اینترنتی", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), opened(notification.contentIntent).getComponent().getClassName());
    }

    @Test
    public void connectsToTheSetServerAndJoinsTheRoomAsANumber() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS. The socket is closed before the stub starts
        // so the stub can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Relative path, so the stub is resolved from the test's working directory. Stderr is
        // merged so that one reader sees all output.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        Process server = builder.start();
        try {
            prefs("42", "http://127.0.0.1:" + port);
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Reads the stub's output off the test thread so create() is not blocked. It returns
            // the first "joined room" line, "server ended" at end of stream, or the exception
            // text. A failed join then shows up as an assertion message rather than a hang.
            CompletableFuture<String> joined = CompletableFuture.supplyAsync(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        if (line.startsWith("joined room")) return line;
                    }
                    return "server ended";
                } catch (Exception e) {
                    return e.toString();
                }
            });
            create();

            // The uid "42" from the preferences must reach the stub as room 42.
            assertEquals("joined room 42", joined.get(30, TimeUnit.SECONDS));
            Socket socket = socket();
            assertTrue(socket.connected());
            // With the socket still connected, a new start command must keep the same socket
            // instance.
            controller.startCommand(0, 1);
            assertSame("a connected socket is kept", socket, socket());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void anEmptyUidJoinsNoRoom() {
        prefs("", "http://127.0.0.1:1");
        create();

        // The socket never connects to port 1, so the connect listener is fired by hand. Any join
        // emitted while disconnected would be queued in the client's sendBuffer, so an empty
        // buffer means no join was sent for the empty uid.
        socket().listeners(Socket.EVENT_CONNECT).get(0).call();

        assertTrue(((Queue<?>) ReflectionHelpers.getField(socket(), "sendBuffer")).isEmpty());
    }

    @Test
    public void onStartCommandConnectsAgainWhenTheSocketIsDownAndIsSticky() throws Exception {
        create();
        Socket first = socket();
        // Fires the service's own disconnect handler, as a dropped transport would.
        first.listeners(Socket.EVENT_DISCONNECT).get(0).call("transport close");

        // A null intent is what the system passes when it restarts a sticky service.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        assertNotSame(first, socket());
        // Connect and close run on the socket's event thread, so the test waits for it before
        // checking either socket's state.
        settle();
        assertTrue(socket().isActive());
        assertFalse("the old socket stops reconnecting", first.isActive());
    }

    @Test
    public void newMessagePlaysTheMessageSoundWakesTheScreenAndNotifies() throws Exception {
        create();

        send("{\"action\":\"new_message\",\"room\":42,\"data\":{\"content\":\"سلام\"}}");

        assertSound(R.raw.message);
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertEquals("taxiapp:WAKEUP", shadowOf(screen).getTag());
        assertTrue(screen.isHeld());
        assertNotification("پیام جدید", "سلام");
    }

    @Test
    public void driverAcceptedNotifiesOnlyTheOwnRoom() throws Exception {
        create();

        // Room 7 differs from uid 42, so the message must be ignored.
        send("{\"action\":\"driver_accepted_service\",\"room\":7,\"driver_name\":\"رضا\"}");
        assertNothingDone();

        send("{\"action\":\"driver_accepted_service\",\"room\":42,\"driver_name\":\"رضا\","
                + "\"plaque\":\"12ب345\",\"car_name\":\"پراید\",\"car_color\":\"سفید\"}");
        assertSound(R.raw.success);
        String text = notificationText("پذیرش سرویس توسط سفیر");
        // The notification text has to include the driver name, plaque, car name and colour, in
        // any layout.
        for (String part : new String[] {"رضا", "12ب345", "پراید", "سفید"}) {
            assertTrue(text, text.contains(part));
        }
    }

    @Test
    public void rideProgressPlaysItsSounds() throws Exception {
        create();

        send("{\"action\":\"driver_arrived\",\"room\":42}");
        assertSound(R.raw.message);
        send("{\"action\":\"start_service\",\"room\":42}");
        assertSound(R.raw.success);
        send("{\"action\":\"service_completed\",\"room\":42}");
        assertSound(R.raw.success);
    }

    @Test
    public void cancelsNotifyTheOwnRoomWithWhoCancelled() throws Exception {
        create();

        // An empty data object is enough. The action alone decides whether the text names the
        // operator or the driver.
        send("{\"action\":\"cancel_service\",\"room\":42,\"data\":{}}");
        assertSound(R.raw.cancel);
        assertNotification("انصراف از سرویس", "سرویس شما توسط اپراتور کنسل گردید");

        send("{\"action\":\"service_canceled_by_driver\",\"room\":42,\"data\":{}}");
        assertSound(R.raw.cancel);
        assertNotification("انصراف از سرویس", "سرویس شما توسط راننده کنسل گردید");
    }

    @Test
    public void chatNotifiesTheOwnRoomWithItsContent() throws Exception {
        create();

        send("{\"action\":\"chat_service\",\"room\":42,\"data\":{\"content\":\"کجایید؟\"}}");

        assertSound(R.raw.message);
        assertNotification("پیام جدید", "کجایید؟");
    }

    @Test
    public void messagesWithoutDataOrForAnotherRoomDoNothing() throws Exception {
        create();

        // Each action is sent once with no data for the own room and once with data for room 7.
        // Neither may play a sound or notify.
        for (String action : new String[] {"cancel_service", "service_canceled_by_driver", "chat_service"}) {
            send("{\"action\":\"" + action + "\",\"room\":42}");
            send("{\"action\":\"" + action + "\",\"room\":7,\"data\":{\"content\":\"x\"}}");
        }

        assertNothingDone();
    }

    @Test
    public void anUnknownActionIsOnlyLogged() throws Exception {
        create();

        send("{\"action\":\"weather\",\"room\":42,\"data\":{}}");

        assertNothingDone();
        assertTrue(ShadowLog.getLogsForTag("TAXI_SERVICE").stream()
                .anyMatch(log -> log.msg.equals("UNKNOWN ACTION => weather")));
    }

    @Test
    public void onDestroyClosesTheSocketAndReleasesTheWakeLock() throws Exception {
        create();
        Socket socket = socket();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        // Nulling the controller keeps tearDown from destroying the service twice. settle() lets
        // the socket's close run on its event thread before the socket state is checked.
        controller.destroy();
        controller = null;
        settle();

        assertFalse(socket.isActive());
        assertFalse(socket.hasListeners("api_service"));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aRideNotificationOpensTheAppToAccept() throws Exception {
        create();

        send("{\"action\":\"chat_service\",\"room\":42,\"data\":{\"content\":\"x\"}}");

        // Notification 9999 carries a full-screen intent that opens MainActivity.
        Intent intent = opened(shadowOf(notificationManager()).getNotification(9999).fullScreenIntent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("accept", intent.getStringExtra("action"));
        // The chat message carries no ride id, and "0" is the value the service sends in that
        // case.
        assertEquals("0", intent.getStringExtra("ride_id"));
    }

    private void create() {
        controller = Robolectric.buildService(RideForegroundService.class).create();
        service = controller.get();
    }

    /** Waits for what the socket has queued on its event thread. */
    private static void settle() throws InterruptedException {
        // The socket's event thread runs tasks in order, so this task counts down only after
        // everything queued before it. The 5 second bound turns a stuck thread into a failure.
        CountDownLatch done = new CountDownLatch(1);
        EventThread.exec(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void prefs(String uid, String socketUrl) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("socket_url", socketUrl).commit();
    }

    private Socket socket() {
        // Reads the service's private socket field, so this helper always returns the instance
        // currently held.
        return ReflectionHelpers.getField(service, "socket");
    }

    private void send(String message) throws Exception {
        // Calls the first "api_service" listener synchronously with a parsed JSONObject, as an
        // incoming server event would.
        socket().listeners("api_service").get(0).call(new JSONObject(message));
    }

    private NotificationManager notificationManager() {
        return context.getSystemService(NotificationManager.class);
    }

    private Intent opened(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private void assertSound(int resource) {
        // Only the last sound can be checked, because the service keeps one mediaPlayer field.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals("android.resource://com.privano.passanger1830/" + resource, ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
    }

    private String notificationText(String title) {
        Notification notification = shadowOf(notificationManager()).getNotification(9999);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertNotification(String title, String text) {
        assertEquals(text, notificationText(title));
    }

    private void assertNothingDone() {
        // A null mediaPlayer means no sound was ever started, and no 9999 notification means no
        // ride notification was posted.
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
        assertNull(shadowOf(notificationManager()).getNotification(9999));
    }
}
