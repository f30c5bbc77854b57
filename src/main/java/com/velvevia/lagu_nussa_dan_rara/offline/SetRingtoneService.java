package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (a bundled asset or
 * a web file) into the public folder of that kind on external storage, registers the copy in
 * MediaStore as that kind and makes it the default. Success is broadcast locally as RINGTONE_SET,
 * any failure as ERROR with a readable message.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Does the work for one request: the extras AUDIO_ITEM, AUDIO_FOLDER (the asset folder of
     * bundled tracks) and RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(
                "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(
                "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra(
                "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String directory;
        String typeColumn;
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeName = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeName = R.string.ringtone;
                break;
        }

        Intent result;
        try {
            File file = this.copyTrack(audioItem, folder,
                    Environment.getExternalStoragePublicDirectory(directory));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            values.put(typeColumn, true);

            // A copy made earlier under the same name is still registered; MediaStore keeps one
            // entry per path, so the old one goes first.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            this.getContentResolver().delete(contentUri,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri soundUri = this.getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                throw new IOException(this.getString(R.string.ringtone_not_registered));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            result = new Intent("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Network, storage, MediaStore and settings failures (a SecurityException without the
            // write-settings permission) all end the request the same way.
            result = new Intent("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.ERROR");
            result.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE",
                    this.getString(R.string.unable_to_set_sound, this.getString(typeName),
                            (e.getMessage() != null) ? e.getMessage() : e.toString()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the directory under the last segment of its uri.
     *
     * @return The copy.
     */
    private File copyTrack(AudioItem audioItem, String folder, File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(this.getString(R.string.unable_to_create_folder, directory));
        }
        File file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());
        InputStream in;
        if (audioItem.isWebUrl()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String message = this.getString(R.string.http_error, connection.getResponseCode(),
                        audioItem.uri);
                connection.disconnect();
                throw new IOException(message);
            }
            in = connection.getInputStream();
        } else {
            in = this.getAssets().open(folder + "/" + audioItem.uri);
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A part copy would show up among the sounds of that kind, so it is removed.
            file.delete();
            throw e;
        }
        return file;
    }
}
