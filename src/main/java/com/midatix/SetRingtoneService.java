/*
 * Handles each intent on IntentService's worker thread. onHandleIntent reads the item, the asset
 * folder and the sound kind; addSound creates the media store entry and fills it through
 * copySound; the returned content URI then becomes the system default for that kind. Any
 * IOException or RuntimeException along the way ends the intent with the ERROR broadcast instead
 * of RINGTONE_SET.
 */
package com.midatix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM's sound, an asset under AUDIO_FOLDER or a remote file, to the shared folder
 * for RINGTONE_TYPE's kind of sound as a media store entry of that kind, and makes it the device's
 * default. Broadcasts RINGTONE_SET, or ERROR with the reason as ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has nothing to set, so nothing is done and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.midatix.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.midatix.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the sound becomes the phone ringtone; the same value picks the folder
        // and the kind flags in addSound.
        int type = intent.getIntExtra("com.midatix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            Uri uri = addSound(item, folder, type);
            // The default changes only after the sound is fully copied and listed in the media
            // store, so a failed copy never becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result.setAction("com.midatix.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.midatix.SetRingtoneService.RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result.setAction("com.midatix.SetRingtoneService.ERROR");
            // String.valueOf keeps the extra non-null: an exception without a message is sent as
            // the text "null".
            result.putExtra("com.midatix.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result);
    }

    /**
     * From Android 10 the media store takes the file's folder and name and gives the stream to
     * write; before, the file is written to the shared folder and its path goes to the store.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm sounds get their own shared folders; every other type value,
        // ringtone included, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, so "sounds/bell.mp3" gives "bell.mp3"; a
        // URL without '/' is used whole because lastIndexOf returns -1.
        String fileName = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one kind flag is true for the three known types; for any other type value all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_sound, fileName));
            }
            // The stream is closed before the catch runs. On a failed copy the partly written row
            // is deleted, so no empty entry stays in the media store, and the exception still
            // reaches onHandleIntent.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copySound(item, folder, out);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }

        File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder can't be made, FileOutputStream throws and the IOException reaches
        // onHandleIntent.
        soundFolder.mkdirs();
        File file = new File(soundFolder, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            copySound(item, folder, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_add_sound, fileName));
        }
        return uri;
    }

    private void copySound(AudioItem item, String folder, OutputStream out) throws IOException {
        // Assets are opened as folder/url: folder "tones" and url "bell.mp3" give
        // "tones/bell.mp3"; a null or empty folder uses the url alone.
        String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.url).openStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
