package com.midatix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * for RINGTONE_TYPE's kind of sound, adds it to the media store as that kind and makes it the
 * device's default. Broadcasts RINGTONE_SET, or ERROR with the reason as ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.midatix.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.midatix.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.midatix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = copySound(item, folder, type);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_sound, file.getName()));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result.setAction("com.midatix.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.midatix.SetRingtoneService.RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result.setAction("com.midatix.SetRingtoneService.ERROR");
            result.putExtra("com.midatix.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result);
    }

    private File copySound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
        soundFolder.mkdirs();
        File file = new File(soundFolder, item.url.substring(item.url.lastIndexOf('/') + 1));

        String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }
}
