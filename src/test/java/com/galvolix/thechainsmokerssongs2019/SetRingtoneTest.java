/*
 * Parameterised over both screens, each test drives a row's context menu and follows the screen
 * through its prompts until SetRingtoneService is started or nothing is. In that menu, groups 1, 2
 * and 3 select ringtone, notification and alarm, and the item id is the row. A LegacyMediaStore
 * registered under the media store authority records inserted rows, and a local receiver collects
 * the service's RINGTONE_SET and ERROR broadcasts in outcomes. assertSet ties these together: the
 * copied bytes in the public folder, the newest media row, the default URI for that type, and the
 * last broadcast.
 */
package com.galvolix.thechainsmokerssongs2019;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row's ringtone, notification and alarm choices on each screen, through its context menu,
 * the write-settings and storage-permission prompts, and SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's broadcast actions and of the receiver's filter.
     */
    private static final String P = "com.galvolix.thechainsmokerssongs2019.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * {0} puts the screen name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {"Audio525578"}, new Object[] {"Audio525579"});
    }

    private final String screen;
    private final List<Intent> outcomes = new ArrayList<>();
    private AppHost host;
    private Activity activity;
    private HttpServer server;
    private LegacyMediaStore mediaStore;

    /**
     * The device's media store as it serves this app (target SDK 28: legacy storage, so a row
     * keeps the file path it is given); Robolectric's own stand-in models scoped storage only.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Inserted values in insertion order; row n gets id n, so ids start at 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(final Uri uri, final ContentValues values) {
            rows.add(values);
            // Returns the 1-based position as the id, so the third insert yields …/3. getType
            // reverses this with id − 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(final Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * The remaining operations return no data and change nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    public SetRingtoneTest(final String screen) {
        this.screen = screen;
    }

    @Before
    public void open() {
        // Mounted storage is the starting state; one test removes it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // Created under MediaStore.AUTHORITY so that media store inserts and getType calls through
        // the content resolver reach this provider.
        mediaStore = Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
        activity = host.launch(screen).get();
        host.pump();
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The category is added so that broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                outcomes.add(intent);
            }
        }, filter);
    }

    @After
    public void close() {
        // Only tests that called serve have a server; stop(0) closes it without waiting.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The row's entry of the given group, as the screen fills a real context menu. */
    private MenuItem entry(final int group, final int row) {
        // A fresh menu is built on each call, so it reflects current conditions such as the phone
        // type. null is returned when no entry has that group and the row as its id.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((AudioListAdapter.OnRowMenuListener) activity).onCreateRowContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == row) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(final MenuItem entry) {
        activity.onContextItemSelected(entry);
        // Idling the main looper runs whatever the selection posted, such as showing a dialog or a
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(final int group, final int row) {
        final MenuItem entry = entry(group, row);
        assertNotNull("menu entry " + group, entry);
        choose(entry);
    }

    /** Clicks a button of the dialog on screen and returns its message. */
    private String answer(final int button) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is read before the click, since clicking a button may dismiss the dialog.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private void canWriteSettings(final boolean allowed) {
        // Write-settings access is modelled as the app-op mode for this uid and package: ALLOWED
        // grants it, ERRORED refuses it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Nothing was handed to SetRingtoneService. */
    private void assertNothingStarted() {
        // Checks for no started service before pumping, then pumps so that any broadcast still in
        // the queue would show up in outcomes.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.pump();
        assertTrue(outcomes.isEmpty());
    }

    /** Gives the screen a list of one track (the least the screen's own list can be bent). */
    private void showList(final String file, final String type) throws ReflectiveOperationException {
        final Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        // Replaces the private playlist field directly with id screen/playlist_1 and one track
        // titled Tone, so row 0 is that track.
        field.set(activity, new Playlist.PlaylistBuilder(screen + "/playlist_1", "Test")
                .addTracks(new String[] {file}, new String[] {"Tone"}, new String[] {""}, new String[] {type}).build());
    }

    private String serve(final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reports. Only /tone.wav is
        // served, so any other path gets the server's not-found reply.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The declared length equals the body length, so the reply is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private byte[] asset(final String name) throws IOException {
        // A screen's assets live under a folder named after the screen.
        try (InputStream in = host.app.getAssets().open(screen + "/" + name)) {
            return ByteStreams.toByteArray(in);
        }
    }

    /** The copy in the public folder, its media store entry of that kind, the default, RINGTONE_SET. */
    private void assertSet(final int type, final String folder, final String name, final byte[] bytes) throws IOException {
        final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The newest media row must hold the copy's absolute path and exactly one true kind flag,
        // the one for this type.
        final ContentValues values = mediaStore.rows.get(mediaStore.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(type == TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default's id must equal the row count, which is the id insert returned for that
        // newest row.
        assertEquals(mediaStore.rows.size(), ContentUris.parseId(uri));
        // Resolved through LegacyMediaStore.getType, so this checks the MIME type the service
        // stored.
        assertEquals("audio/x-wav", host.app.getContentResolver().getType(uri));
        assertEquals(P + "RINGTONE_SET", outcomes.get(outcomes.size() - 1).getAction());
    }

    @Test
    public void assetRowBecomesEachKindOfSound() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        final int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            // The default for each kind must be unset before its choice, so a set default comes
            // from this choice alone.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
            choose(group, 1);
            host.pump();
            // Row 1 of each screen is the asset track2.wav, copied byte for byte.
            assertSet(types[group - 1], folders[group - 1], "track2.wav", asset("track2.wav"));
        }
        // Exactly one RINGTONE_SET for each of the three kinds.
        assertEquals(3, outcomes.size());
    }

    @Test
    public void fileRowIsDownloadedFirst() throws Exception {
        final byte[] body = "RIFF-downloaded-tone".getBytes("UTF-8");
        // Row 0 now points at the local server with type file, so the service has to download it
        // before copying.
        showList(serve(body) + "/tone.wav", "file");
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(2, 0);
        host.pump();
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.wav", body);
    }

    @Test
    public void failedCopyBroadcastsErrorWithItsMessage() throws Exception {
        // The server does not serve this path, so the download fails. The service must answer with
        // exactly one ERROR carrying a message and set no default.
        showList(serve(new byte[1]) + "/missing.wav", "file");
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(2, 0);
        host.pump();
        assertEquals(1, outcomes.size());
        assertEquals(P + "ERROR", outcomes.get(0).getAction());
        assertNotNull(outcomes.get(0).getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsAreAskedForThroughTheSettingsScreen() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        canWriteSettings(false);
        choose(3, 1);
        // With write settings refused, choosing alarm shows the request dialog. Its positive
        // button opens the system screen for this package with request code 50, and nothing is
        // started yet.
        assertEquals(activity.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        assertNull(shadowOf(host.app).peekNextStartedService());
        canWriteSettings(true);
        // After the grant, returning RESULT_OK lets the pending alarm choice proceed to the
        // service.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track2.wav", asset("track2.wav"));
        outcomes.clear();

        // Declined in the dialog, or back from the settings screen without the grant: the choice is dropped.
        canWriteSettings(false);
        choose(2, 1);
        // The negative button opens no settings screen, so a later result finds no pending choice
        // to run.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNothingStarted();
        canWriteSettings(false);
        choose(1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        final Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A CANCELED result drops the choice, and a later OK result for the same intent does not
        // bring it back.
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        assertNothingStarted();
    }

    @Test
    public void storagePermissionIsRequestedFirstAndItsAnswerDecides() throws IOException {
        choose(3, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without storage permission, the choice first requests it, here with code 3.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).grantPermissions(STORAGE);
        // Answering the request as granted lets the alarm choice proceed to the service.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track2.wav", asset("track2.wav"));
        outcomes.clear();

        // With the rationale: the dialog first; declined it asks nothing, a denial sets nothing.
        shadowOf(host.app).denyPermissions(STORAGE);
        // With the rationale flag set, the screen shows its own dialog before any system request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, 1);
        assertEquals(activity.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_NEGATIVE));
        // After the decline, the last request code is still the earlier 3, so no new request was
        // made.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        choose(1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getLastRequestedPermission();
        // Accepting the dialog requests the permission, this time with code 1 for the ringtone
        // choice.
        assertEquals(1, request.requestCode);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNothingStarted();
        // The denial leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void refusalsShowTheirMessageAndStartNothing() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);

        // Without telephony the menu offers no ringtone, and an entry still open is refused.
        final MenuItem ringtone = entry(1, 0);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu rebuilt now omits the ringtone entry, while choosing the entry held from before
        // shows the wifi toast.
        assertNull(entry(1, 0));
        choose(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingStarted();

        // With storage removed, the alarm choice is refused with a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingStarted();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A stream row cannot become a sound, and the toast names the notification kind that was
        // chosen.
        showList("http://127.0.0.1:9/", "stream");
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }
}
