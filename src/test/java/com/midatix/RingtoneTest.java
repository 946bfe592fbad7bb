/*
 * Drives the Audio321360 screen's ringtone, notification and alarm menu items through a hosted
 * app. Without write-settings access the flow has two steps: a dialog that leads to the system
 * write-settings screen for a result, then a storage permission request with code 1. A service
 * then broadcasts RINGTONE_SET with the new sound's URI, or ERROR when the copy fails. Live
 * streams and missing storage are refused with a toast.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.IOException;

/**
 * Set as ringtone, notification or alarm sound, from the context menu to the new default.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();

    /**
     * Sets WRITE_SETTINGS for this app's own uid; MODE_ERRORED sends the screen through the dialog
     * step.
     */
    private void allowWriteSettings(boolean allowed) {
        host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Clicks a button on the newest dialog and runs the host so the work the click queues is done
     * before the next check.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterBothPermissionSteps() throws IOException {
        allowWriteSettings(false);
        Audio321360 screen = host.start(Audio321360.class);
        Fixtures.contextMenu(host, Fixtures.row(screen, 1), screen.getString(R.string.audio_context_menu_ringtone));

        // Accepting the dialog must open the system's manage-write-settings screen for a result
        // rather than writing anything yet.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The op is allowed before the result is delivered, so the screen finds the setting
        // granted when it returns.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();

        // Granting in the shadow makes later permission checks pass, and the callback is then
        // delivered by hand with the same code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // runUntil polls until the service's RINGTONE_SET broadcast appears; assertTrue fails the
        // test if it never does.
        assertTrue(host.runUntil(() -> Fixtures.lastBroadcast(host.app, "com.midatix.SetRingtoneService.RINGTONE_SET") != null));

        // The broadcast's URI extra must equal the new default ringtone, which must open through
        // the content resolver with 4496 bytes available.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(Fixtures.lastBroadcast(host.app, "com.midatix.SetRingtoneService.RINGTONE_SET").getStringExtra("com.midatix.SetRingtoneService.RINGTONE_URI"), ringtone.toString());
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(4496, copy.available());
        }
    }

    @Test
    public void aDeclinedWriteSettingsRequestIsDropped() {
        allowWriteSettings(false);
        Audio321360 screen = host.start(Audio321360.class);
        Fixtures.contextMenu(host, Fixtures.row(screen, 0), screen.getString(R.string.audio_context_menu_notification_sound));

        // Declining ends the flow at once: no settings screen, no permission request and no
        // service.
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aLiveStreamAndMissingStorageAreRefusedWithTheirMessages() throws IOException {
        // Storage is granted first so the refusals below come from the track kind and the storage
        // state.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each array is one track: location, title, description, kind.
        Fixtures.saveScreenPlaylist(host.app, new String[]{"http://127.0.0.1:9/live", "Live radio", "", "live"},
                new String[]{"low.mp3", "Low tone", "", "asset"});
        Audio321360 screen = host.start(Audio321360.class);
        // Rows appear only after the saved playlist loads, hence the wait.
        assertTrue(host.runUntil(() -> Fixtures.row(screen, 1) != null));

        // A live track is refused with a toast naming the chosen sound.
        Fixtures.contextMenu(host, Fixtures.row(screen, 0), screen.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, an asset track is refused with the storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Fixtures.contextMenu(host, Fixtures.row(screen, 1), screen.getString(R.string.audio_context_menu_notification_sound));
        assertEquals("No storage is available to set the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyThatFailsIsReportedAsAnError() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The asset file is absent, so the copy fails; the service then broadcasts ERROR and the
        // alarm default stays unset.
        Fixtures.saveScreenPlaylist(host.app, new String[]{"missing.mp3", "Missing", "", "asset"});
        Audio321360 screen = host.start(Audio321360.class);
        assertTrue(host.runUntil(() -> Fixtures.row(screen, 0) != null));

        Fixtures.contextMenu(host, Fixtures.row(screen, 0), screen.getString(R.string.audio_context_menu_alarm_sound));

        assertTrue(host.runUntil(() -> Fixtures.lastBroadcast(host.app, "com.midatix.SetRingtoneService.ERROR") != null));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
