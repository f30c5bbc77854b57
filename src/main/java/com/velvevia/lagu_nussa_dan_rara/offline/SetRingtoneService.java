/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent maps the
 * requested kind to a public folder, a MediaStore flag column and a display name, and builds the
 * MediaStore values. It then saves the copy by the route that fits the Android version and makes
 * the copy the default for that kind. Both save routes stream the data through copyTrack and
 * remove a partial copy on failure. Success and every caught failure each end in one local
 * broadcast.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        // A missing AUDIO_ITEM leaves this null; the try below then fails with
        // NullPointerException, which is reported as ERROR.
        AudioItem audioItem = intent.getParcelableExtra(
                "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(
                "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.AUDIO_FOLDER");
        // Any other value, including a missing extra, falls to the ringtone case below.
        int type = intent.getIntExtra(
                "com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String directory;
        String typeColumn;
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeNameId = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeNameId = R.string.ringtone;
                break;
        }

        Intent result;
        try {
            // The copy is named after the last segment of the track's URI; for example,
            // "songs/a.mp3" is saved as "a.mp3". Its extension also gives the MIME type.
            String name = Uri.parse(audioItem.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // An unknown extension gives a null MIME type, which is stored as is.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
            // The copy is flagged as a sound of the chosen kind only, not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            values.put(typeColumn, true);
            // On Android 10 (Q) and later the copy goes through a pending MediaStore entry; on
            // older versions the file is written directly.
            Uri soundUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? this.saveThroughMediaStore(audioItem, folder, name, directory, values)
                    : this.saveToFolder(audioItem, folder, name, directory, values);
            // Null from either route means MediaStore made no entry; the IOException turns that
            // into the ERROR broadcast with a readable message.
            if (soundUri == null) {
                throw new IOException(this.getString(R.string.ringtone_not_registered));
            }
            // Runs only after the copy is written and registered.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            result = new Intent("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Network, storage, MediaStore and settings failures (a SecurityException without the
            // write-settings permission) all end the request the same way.
            result = new Intent("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.ERROR");
            // The message joins the kind's display name with the cause's message, or with the
            // exception's toString() when it has no message.
            result.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE",
                    this.getString(R.string.unable_to_set_sound, this.getString(typeNameId),
                            (e.getMessage() != null) ? e.getMessage() : e.toString()));
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 MediaStore owns the public folders: the entry is made first, in the
     * folder of that kind, and the copy is written through it while it is still pending.
     *
     * @return The new entry, or null when MediaStore refused it.
     */
    private Uri saveThroughMediaStore(AudioItem audioItem, String folder, String name,
                                      String directory, ContentValues values) throws IOException {
        ContentResolver resolver = this.getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 keeps the entry hidden from other apps until the write finishes; it is
        // cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(soundUri)) {
            this.copyTrack(audioItem, folder, out);
        } catch (IOException | RuntimeException e) {
            // A part copy would show up among the sounds of that kind, so its entry goes.
            resolver.delete(soundUri, null, null);
            // Rethrown, so onHandleIntent reports the failure.
            throw e;
        }
        // The earlier values are cleared, so the update changes only IS_PENDING.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(soundUri, values, null, null);
        return soundUri;
    }

    /**
     * Before Android 10 the app writes the public folder of that kind itself and registers the
     * file by its path.
     *
     * @return The new entry, or null when MediaStore refused it.
     */
    private Uri saveToFolder(AudioItem audioItem, String folder, String name, String directory,
                             ContentValues values) throws IOException {
        File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder does not exist yet.
        if (!publicFolder.isDirectory() && !publicFolder.mkdirs()) {
            throw new IOException(this.getString(R.string.unable_to_create_folder, publicFolder));
        }
        File file = new File(publicFolder, name);
        // FileOutputStream overwrites a file of the same name left by an earlier copy.
        try (OutputStream out = new FileOutputStream(file)) {
            this.copyTrack(audioItem, folder, out);
        } catch (IOException e) {
            // A part copy would show up among the sounds of that kind, so it is removed.
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // MediaStore keeps one entry per path, so one left by an earlier copy of this track goes.
        this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        // The new entry carries the values built in onHandleIntent plus DATA.
        return this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes the track to out: a web file as the server sends it, otherwise the bundled asset
     * in the given asset folder.
     */
    private void copyTrack(AudioItem audioItem, String folder, OutputStream out) throws IOException {
        InputStream in;
        if (audioItem.isWebUrl()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            // getResponseCode sends the request; any status other than 200 fails with the code and
            // the URI in the message.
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
        // try-with-resources closes the source, whether web stream or asset, once the copy ends or
        // fails; out is closed by the caller.
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
