/*
 * Exercises the context menu that sets a track as ringtone, notification or alarm sound. The flow
 * runs from a long press on a row, through the permission dialog, the write-settings screen and
 * the storage permission, to the service's copy and the RingtoneManager default. setUp grants
 * everything, and each test takes away what it needs refused. Tracks come from the bundled list,
 * or from a playlist file written before launch that can point at a local HttpServer. Results are
 * read from the service's local broadcasts, toasts, the activities started and permissions
 * requested, and MediaStore.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.velvevia.lagu_nussa_dan_rara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the context menu: the permission
 * steps, the refusals, and SetRingtoneService's copy, MediaStore entry and default.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The receiver strips this prefix, so a recorded entry starts with RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.";
    private static final String FOLDER = "Audioplayer_1594093708_c08eec4237";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;
    /**
     * Set only by serve; tearDown stops it so the port is released after each test.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        this.host = new AppHost();
        // Every test begins with storage mounted, write settings allowed and storage permission
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.allowWriteSettings(true);
        shadowOf(this.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE");
                // An ERROR carrying message m is recorded as "ERROR: m", and a RINGTONE_SET
                // without a message as just RINGTONE_SET.
                RingtoneTest.this.broadcasts.add(intent.getAction().substring(SERVICE.length())
                        + ((message != null) ? ": " + message : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    /** What the system screen for modifying settings switches: the app's WRITE_SETTINGS op. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is the refused setting and MODE_ALLOWED the granted one, both for this
        // process's uid and package.
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * rows is the number of tracks expected: 3 for the bundled list, or the size of a playlist
     * saved beforehand.
     */
    private Audioplayer_1594093708_c08eec4237 launch(int rows) {
        Audioplayer_1594093708_c08eec4237 a =
                Robolectric.buildActivity(Audioplayer_1594093708_c08eec4237.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        this.host.waitFor(() -> list.getChildCount() == rows);
        this.host.settle();
        return a;
    }

    /** Long-presses the row and picks the context menu entry with that label. */
    private void choose(Audioplayer_1594093708_c08eec4237 a, int row, String label) {
        // performLongClick returns true only when a listener handled it, so a row without a
        // context menu fails here.
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is looked up by its label because the entries vary; Ringtone, for one, is left
        // out without telephony.
        shadowOf(menu).clickOnItem(menuLabels(menu).indexOf(label));
        this.host.settle();
    }

    /** OK on the permission dialog. */
    private void pressOk() {
        // button1 is the dialog's positive button.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
        this.host.settle();
    }

    private static List<String> menuLabels(AlertDialog menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            labels.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return labels;
    }

    /** Saves a playlist of these tracks (uri, type), in the track list's format, for the next launch. */
    private void savePlaylist(String... tracks) throws Exception {
        StringBuilder items = new StringBuilder();
        // Arguments come in pairs, so an odd count runs past the array. For example, ("a.wav",
        // "AUDIO") becomes {"uri":"a.wav","type":"AUDIO"}, with items joined by commas.
        for (int i = 0; i < tracks.length; i += 2) {
            items.append((i > 0) ? "," : "").append("{\"uri\":\"").append(tracks[i])
                    .append("\",\"type\":\"").append(tracks[i + 1]).append("\"}");
        }
        // The list uses sequential order and repeat off and is named after the app's folder, so
        // the next launch reads it.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"saved\","
                + "\"folder\":\"" + FOLDER + "\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"creationType\":\"AUTOMATIC\",\"items\":[" + items + "]}";
        Files.write(this.app.getFileStreamPath(FOLDER + "_playlist.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }

    /** A server on 127.0.0.1 that serves these bytes as /bell.wav and nothing else; its address. */
    private String serve(byte[] sound) throws Exception {
        // Port 0 lets the system pick a free port, which the returned address includes.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /bell.wav reach this handler; other paths get the server's 404.
        this.server.createContext("/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** The default of that type is a MediaStore entry of that kind, its file in that folder, with these bytes. */
    private void assertDefault(int type, byte[] bytes) throws Exception {
        // RingtoneManager types 1 and 2 map to the ringtone and notification flag columns and
        // folders; any other type, such as TYPE_ALARM, is treated as alarm.
        String kind = (type == 1) ? "is_ringtone" : (type == 2) ? "is_notification" : "is_alarm";
        String folder = (type == 1) ? "Ringtones" : (type == 2) ? "Notifications" : "Alarms";
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        // The default's URI must resolve to a row flagged for this kind whose file sits in that
        // folder and holds exactly the expected bytes.
        try (Cursor c = this.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(kind)));
            File file = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(folder, file.getParentFile().getName());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = this.app.getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachItemMakesTheTrackTheDefaultOfItsKind() throws Exception {
        byte[] sound = "RIFF web sound".getBytes(StandardCharsets.UTF_8);
        // Two assets and the web track, one per row, are each set as a different kind.
        this.savePlaylist("nussa_pagi.wav", "AUDIO", "lagu_tidur.wav", "AUDIO", this.serve(sound) + "/bell.wav", "AUDIO");
        Audioplayer_1594093708_c08eec4237 a = this.launch(3);
        this.choose(a, 0, "Ringtone");
        this.choose(a, 1, "Notification sound");
        this.choose(a, 2, "Alarm sound");
        // The copies complete in the service, so the test waits for all three success broadcasts.
        this.host.waitFor(() -> this.broadcasts.size() == 3);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), this.broadcasts);
        this.assertDefault(RingtoneManager.TYPE_RINGTONE, this.asset("nussa_pagi.wav"));
        this.assertDefault(RingtoneManager.TYPE_NOTIFICATION, this.asset("lagu_tidur.wav"));
        // The alarm default holds the bytes fetched from the server.
        this.assertDefault(RingtoneManager.TYPE_ALARM, sound);
    }

    @Test
    public void permissionStepsCarryTheRequestThroughOrDropIt() throws Exception {
        // Both write settings and storage start refused.
        this.allowWriteSettings(false);
        shadowOf(this.app).denyPermissions(STORAGE);
        Audioplayer_1594093708_c08eec4237 a = this.launch(3);
        ShadowActivity screen = shadowOf(a);

        // Refused on the system screen: nothing further happens
        this.choose(a, 1, "Notification sound");
        this.pressOk();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        // The settings screen is opened for result with request code 50 and a package: URI naming
        // this app.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + this.app.getPackageName(), settings.intent.getDataString());
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        this.host.settle();
        // After a cancel there, no storage permission is asked for.
        assertNull(screen.getLastRequestedPermission());

        // Granted there: the storage permission is asked with the alarm's code, and its grant sets it
        this.choose(a, 2, "Alarm sound");
        this.pressOk();
        settings = screen.getNextStartedActivityForResult();
        // The op is switched on before the result returns, matching what the settings screen
        // changes.
        this.allowWriteSettings(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Storage is requested with code 3 for the alarm; below, code 1 is used for the ringtone.
        assertEquals(3, screen.getLastRequestedPermission().requestCode);
        shadowOf(this.app).grantPermissions(STORAGE);
        // Hands the grant to the activity directly, which carries on with the pending alarm
        // request.
        a.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        this.host.waitFor(() -> !this.broadcasts.isEmpty());
        this.assertDefault(RingtoneManager.TYPE_ALARM, this.asset("lagu_tidur.wav"));

        // A refused storage permission drops the request
        shadowOf(this.app).denyPermissions(STORAGE);
        // Write settings are now allowed, so the choice goes straight to the storage request.
        this.choose(a, 0, "Ringtone");
        assertEquals(1, screen.getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        this.host.settle();
        // A denial adds no broadcast and sets no ringtone default; only the alarm's success
        // remains.
        assertEquals(List.of("RINGTONE_SET"), this.broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        // The live stream at port 1 is refused from the menu, and no broadcast ever arrives for
        // it.
        this.savePlaylist("nussa_pagi.wav", "AUDIO", "http://127.0.0.1:1/live", "LIVE_STREAM");
        Audioplayer_1594093708_c08eec4237 a = this.launch(2);
        this.choose(a, 1, "Alarm sound");
        // The toast's message is built around the chosen kind's label.
        assertEquals(this.app.getString(R.string.unable_to_set_live_stream, this.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, the request is refused at once with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.choose(a, 0, "Notification sound");
        assertEquals(this.app.getString(R.string.unable_to_set_no_external_storage,
                this.app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // Without telephony the menu offers no ringtone; a ringtone request still waiting for
        // the storage permission is refused when that is granted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this.app).denyPermissions(STORAGE);
        this.choose(a, 0, "Ringtone");
        // The phone type changes after the request is made, so the grant now ends in the wifi
        // toast instead of a copy.
        shadowOf(this.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(this.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // A new long press no longer offers Ringtone.
        assertFalse(menuLabels((AlertDialog) ShadowDialog.getLatestDialog()).contains("Ringtone"));
        this.host.settle();
        // None of the refusals produced a service broadcast.
        assertTrue(this.broadcasts.isEmpty());
    }

    @Test
    public void aMissingWebFileIsReportedAndLeavesNoEntry() throws Exception {
        // The handler serves /bell.wav only, so /missing.wav gets a 404.
        String missing = this.serve(new byte[0]) + "/missing.wav";
        this.savePlaylist(missing, "AUDIO");
        Audioplayer_1594093708_c08eec4237 a = this.launch(1);
        this.choose(a, 0, "Alarm sound");
        this.host.waitFor(() -> !this.broadcasts.isEmpty());
        // The error message nests the kind's label and an HTTP error with the status and the URL.
        assertEquals(List.of("ERROR: " + this.app.getString(R.string.unable_to_set_sound,
                this.app.getString(R.string.alarm_sound), this.app.getString(R.string.http_error, 404, missing))),
                this.broadcasts);
        // After the failed download, no audio entry is left in MediaStore and no alarm default is
        // set.
        try (Cursor c = this.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));
    }
}
