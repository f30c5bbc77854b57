/*
 * Keeps one AudioCacheMap as the active cache and uses local broadcasts to start and track
 * downloads, saves and loads that other services carry out. onCreate registers four receivers, and
 * onStartCommand and the public methods start the work. Each receiver then turns a result into
 * updates on currentCache and into the service's own broadcasts. The static registry of maps keyed
 * by file name hands map instances to the save path, since only the name goes into the saver's
 * intent. The in-flight names and timestamps decide when a save or load may start and whether a
 * save is needed. pendingDownloads and activeDownloads keep the foreground download notification
 * up while downloads remain.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through LocalBinder. The public getters and setters near the end
 * forward to currentCache and return empty values or do nothing once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements PendingTrackHolder
{
    /**
     * Capacity given to every AudioCacheMap this service creates. getDefaultCacheSize exposes it
     * to the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so the maps outlive any one service instance. registerCache creates it lazily as a
     * ConcurrentHashMap, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Name of the file that currentCache is loaded from and saved to. It stays empty until
     * switchCache sets it. SAVE_CACHE and LOAD_CACHE fall back to it when they carry no name, and
     * download intents are tagged with it so results can be matched to the cache they were started
     * for.
     */
    String currentFileName = "";
    /**
     * A load waiting for the current save to end. The saver receiver starts it after any save
     * result, and startLoad or a LOADED result for the same name clears it.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Epoch milliseconds of the last save that was confirmed by a SAVED broadcast matching
     * savingFileName.
     */
    private long lastSaveTime;
    /**
     * Epoch milliseconds of the last status change or adopted load. Both timestamps start at zero,
     * so no save counts as needed until something changes.
     */
    private long lastChangeTime;
    /**
     * Name of the save in flight, or "" when none. startSaver refuses a second save under the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when none. It guards startLoad against repeats and filters
     * loader results in the same way as savingFileName.
     */
    private String loadingFileName;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Installed on every map this service creates or adopts. It turns a deletion started by the
     * map into a DELETED broadcast, or into an ERROR broadcast whose localized message names the
     * path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public void onDeleteResult(final String fromUri, final String toPath, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            } else
            {
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line or the map would receive null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Counts downloads started through startDownloadNotification. finishDownload decrements it and
     * leaves foreground state once it reaches zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source URIs of downloads this service is tracking. It is null whenever empty, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private PendingTrackHolder.CacheStatusListener statusListener;

    /**
     * Set on the active map. Each status change moves lastChangeTime forward, which makes the next
     * save-if-changed write the cache. It also broadcasts STATUS_CHANGE with the status enum name
     * and the URI.
     */
    private PendingTrackHolder.CacheStatusListener statusChangeListener = new PendingTrackHolder.CacheStatusListener()
    {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.STATUS", status.name());
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Creates a new LocalBinder on every bind, and each one wraps this same service.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before anything below registers receivers or broadcasts, because all
        // messaging here is in-process through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance, secret lock-screen visibility and no badge,
        // lights or vibration keep repeated progress updates quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY instance, so later code can change currentCache
        // without touching that shared object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusChangeListener;

        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters each one and sets its field back to null.
        if (downloaderReceiver == null)
        {
            // LocalBroadcastManager matches an intent only if the filter lists every category the
            // intent carries, so CATEGORY_DEFAULT is added for senders that set it.
            IntentFilter filter = new IntentFilter("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save name when the receiver is registered, so a new save is not
                // blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale load name in the same way.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Results from AudioCacheUpdater, which writes a finished download into a cache file
            // other than the current one (see updateDownloaded).
            IntentFilter filter = new IntentFilter("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // The intent and its action are dereferenced without a null check. START_NOT_STICKY below
        // means the system does not restart a killed service with a null intent.
        String action = intent.getAction();

        // START does no work beyond bringing the service up, which runs onCreate on first start.
        if (action.equals("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.START"))
        {
            //no-op
        } else if (action.equals("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. For example, a change at 2000 and a save at 1500 save, while a change at 1000
            // and a save at 1500 are skipped.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges())
            {
                startSave(fileName);
            }
        } else if (action.equals("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // startLoad ignores an empty name and a name whose load is already running.
            startLoad(fileName);
        } else if (action.equals("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.SET_ITEM"))
        {
        } else if (action.equals("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.DOWNLOAD"))
        {
            // AUTOPLAY_INTENT is forwarded to the downloader, and a receiver sends it once the
            // file arrives, provided AUTOPLAY is also true.
            String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
            // The boolean result is not used. An item that is not cached is left alone.
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Used for downloads tagged with a cache file that is not current. AudioCacheUpdater records
     * the finished item in that file rather than in currentCache. Nothing is started unless the
     * file name, URI and path are all non-empty.
     */
    private void updateDownloaded(final String fileName, final String fromUri, final String toPath, final Intent intent)
    {
        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
        {
            Intent updaterIntent = new Intent("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
            {
                // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, which the
                // updater receiver reads. The three puts that follow run afterwards, so their
                // values win over same-named copied extras.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.KEY", fromUri);
            updaterIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PATH", toPath);

            // ContextCompat calls startForegroundService on API 26 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that no result broadcast runs while the service tears
        // down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared. startSaver registers the map in the static
        // registry, which keeps it reachable for the saver after this instance is gone.
        saveIfChanged();
        if (currentCache != null)
        {
            // Detaches both listeners so the registered map no longer calls back into the
            // destroyed service or its broadcast manager.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * A null cache removes the entry for the name, and an empty or null name is ignored. A later
     * call for the same name replaces the earlier map.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                } else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything was registered.
     */
    public static AudioCacheMap getCache(final String filename)
    {
        if (filename != null && filename.length() > 0 && caches != null)
        {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the service's private preferences.
     * apply writes the flag asynchronously. Empty names are ignored.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skipped when the name is empty, the map is null, or a save under that name is already
     * running. A save under a different name may start while another runs. savingFileName then
     * holds only the newest name, so results for the older save are ignored.
     */
    private void startSaver(final String cacheFileName, final AudioCacheMap cache)
    {
        if (cacheFileName != null && cacheFileName.length() > 0 && cache != null && !cacheFileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because the saver's intent carries
            // only the file name.
            AudioCacheService.registerCache(cacheFileName, cache);
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", cacheFileName);
            savingFileName = cacheFileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles a LOADED result that asks to merge and delete. The loaded map, registered under
     * fileName, receives the current entries and becomes currentCache under the unchanged
     * currentFileName. Its source file is then deleted, flagged as not found and dropped from the
     * registry. It returns true only when a registered map was found. A name equal to
     * currentFileName is excluded, since deleting that file would delete the active cache's own
     * backing file.
     */
    private boolean mergeCache(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
        {
            AudioCacheMap mergeCache = AudioCacheService.getCache(fileName);
            if (mergeCache != null)
            {
                if (mergeCache != null)
                {
                    mergeCache.deleteListener = deleteListener;
                    mergeCache.statusListener = statusChangeListener;
                    if (mergeCache != currentCache && currentCache != null)
                    {
                        // The direction matters: the loaded map absorbs the in-memory entries, not
                        // the reverse.
                        mergeCache.mergeFrom(currentCache);
                    }
                    currentCache = mergeCache;
                    // Re-registers the merged map under the current name, so a later save of
                    // currentFileName writes the merged contents.
                    AudioCacheService.registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    // The deletion result is ignored, and the flag and registry removal below run
                    // whether or not the file is deleted.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(final boolean success)
                        {
                            // Do nothing
                        }
                    }).execute(path);
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null)
                {
                    caches.remove(fileName);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Maps downloader broadcasts onto currentCache. A result counts when its tagged cache file is
     * the current one, or when its URI is already an entry of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader intent has no tag, so only URIs already in currentCache
            // are handled then.
            boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // download() has usually added the URI already. Because the pending
                        // downloads are a set, adding it again has no effect.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Not chained to the DOWNLOADING branch with else. The two action strings differ, so
            // at most one branch runs for any intent.
            if ("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before removePendingDownload, because isDownloading returns
                        // false once the URI is removed. A tracked URI gives true before removal
                        // and false after.
                        boolean finishDownload = isCurrent || isDownloading(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finishDownload)
                        {
                            // Balances the increment that download() made through
                            // startDownloadNotification, and saves and drops the notification when
                            // it is the last one.
                            finishDownload();
                        }
                    }
                    // A download tagged with another cache file is also handed to the updater,
                    // even when the URI is in currentCache, so that file records it too.
                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH");
                        AudioCacheService.this.updateDownloaded(filename, fromUri, toPath, intent);
                    }
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        // Missing extras read as 0. setProgress takes ints, so byte counts are
                        // narrowed by the casts.
                        long current = intent.getLongExtra("com.example.lagu_nussa_dan_rara.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.lagu_nussa_dan_rara.offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null)
                        {
                            // Shows only the last path segment as the notification text.
                            fileName = getFileName(toPath);
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) current, false).build();
                        // Uses the same id passed to startForeground, so progress replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Pending state and the foreground count are released only for downloads
                        // this service tracks or that belong to the current cache.
                        if (isCurrent || isDownloading(fromUri))
                        {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE");
                        // A non-empty message travels with the URI in the ERROR broadcast.
                        // Otherwise broadcastError sends an ERROR with an empty FILE and no
                        // message.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                        {
                            broadcastError();
                        }
                        if (isCurrent || isDownloading(fromUri))
                        {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the save in flight. Every outcome clears savingFileName and then
     * starts any queued load, so that load begins only after the save it waited for has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a successful save moves lastSaveTime. After a cancel or an error the
                    // changes still count as unsaved, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // startLoad already clears pendingFileName when the names match. The next
                        // line clears it even when startLoad skipped the load as a duplicate.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in one of three ways. A merge-and-delete load is merged into the
     * active cache. A load of the current file is adopted through switchCache. Any other load only
     * releases the loadingFileName guard, and its map is not made current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeCache = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeCache)
                    {
                        if (mergeCache(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName))
                    {
                        // With keepOld true, the map registered under the name takes in the
                        // entries currently in memory before it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }
                        // An adopted load counts as a change, so the next save-if-changed writes
                        // the combined contents back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName))
                    {
                        loadingFileName = "";
                    }
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged in preferences, and no error is
                // broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.MERGE_AND_DELETE", false);
                // Loader errors for merge-and-delete loads are silent. Only the tracked load
                // reports an error.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater started by updateDownloaded. If
     * FileDownloaderReceiver already finished a download and removed its URI, isDownloading is
     * false here, so finishDownload does not run a second time for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.PATH");

                    // The autoplay extras arrive here because updateDownloaded copied the
                    // downloader's extras into the updater intent.
                    boolean autoplay = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // Do nothing
                            }
                        }
                    }

                    if (isDownloading(fromUri))
                    {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        finishDownload();
                    } else
                    {
                        // DOWNLOADED is broadcast even for URIs that are not tracked, so listeners
                        // learn that another cache file now holds the item.
                        broadcastDownloaded(fromUri, path);
                    }
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isDownloading(fromUri))
                    {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }

            } else if ("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isDownloading(fromUri))
                    {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Prefers the last '/' and looks for '\\' only when there is no '/'. For example,
     * "a/b/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", a name without separators comes
     * back whole, and null gives "".
     */
    private static String getFileName(final String path)
    {
        if (path != null)
        {
            String fileName = path;
            int pos = path.lastIndexOf('/');
            if (pos < 0)
            {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0)
            {
                fileName = path.substring(pos + 1);
            }
            return fileName;
        }

        return "";
    }

    /**
     * Uses the same ERROR action as broadcastError, but names the URI and carries a message.
     */
    final void broadcastErrorMessage(final String fromUri, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file exists.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The argument goes under the FILENAME extra, and the saver and loader receivers pass cache
     * file names to it.
     */
    final void broadcastCancelled(final String fromUri)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE and missing message leave listeners unable to tell which item or file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name is recorded before the loader starts, so a second call for the same name is
     * refused. The loader is started with plain startService, while the saver and updater use
     * startForegroundService.
     */
    final void startLoad(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Always saves the active map under the given name, which can differ from the map registered
     * under that name.
     */
    final void startSave(final String cacheFileName)
    {
        startSaver(cacheFileName, currentCache);
    }

    /**
     * When no map is registered under the name, an empty map becomes current at once and a load is
     * started to fill it. In that case keepOld has no effect and the old entries are not carried
     * over. When a map is found, it is adopted and, with keepOld, merged from the old one.
     * currentFileName is updated last in both cases.
     */
    final void switchCache(final String cacheFileName, final boolean keepOld)
    {
        AudioCacheMap nextCache = getCache(cacheFileName);
        if (nextCache == null)
        {
            nextCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache = nextCache;
            currentCache.statusListener = statusChangeListener;
            AudioCacheService.registerCache(cacheFileName, currentCache);
            //Load into new cache
            startLoad(cacheFileName);
        } else
        {
            // Re-attaches this service's listeners, because a map taken from the registry may
            // still hold listeners from a destroyed instance or none at all.
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = statusChangeListener;
            if (keepOld && currentCache != null && nextCache != currentCache)
            {
                nextCache.mergeFrom(currentCache);
            }
            currentCache = nextCache;
        }
        currentFileName = cacheFileName;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes the system call onRebind, which is not overridden here, when
        // clients bind again.
        return true;
    }

    private boolean hasUnsavedChanges()
    {
        // A strict comparison, so equal timestamps count as saved. This includes the starting
        // state, where both are 0.
        if (lastChangeTime > lastSaveTime)
        {
            return true;
        }

        return false;
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call increments the count and starts foreground state with the same notification id, so
     * further downloads only refresh that one notification.
     */
    private void startDownloadNotification(final Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and then reused. setContentText and setProgress change this shared builder, so
     * values carry over between builds: download() resets the text to "" but keeps the last
     * progress values.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already tracked, already cached with its file on disk, or newly
     * started. Returns false for a null or empty URI, a null currentCache, or no network. The
     * cache check comes before the network check, so cached items are reported even offline.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        if (isDownloading(fromUri))
        {
            return true;
        }

        if (currentCache != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                // A cached flag alone is not enough. If the recorded file is gone from disk, the
                // item is downloaded again.
                if (!overwrite && currentCache.isCached(fromUri))
                {
                    String existingPath = currentCache.getFilePath(fromUri);
                    File f = new File(existingPath);
                    if (f.exists())
                    {
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, existingPath);
                        return true;
                    }
                }
                if (NetworkUtil.isNetworkAvailable())
                {
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The return value of mkdirs is ignored. It creates any missing parent
                    // directories of the cache folder.
                    new File(currentCache.getDirectory()).mkdirs();
                    String filePath = currentCache.getTempPath(fromUri);
                    // The temp path is stored on the item before the download starts, so the
                    // TO_PATH sent below is that path.
                    currentCache.setFilePath(fromUri, filePath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY", autoplay);
                    // Lets the downloader receiver tell whether the result still belongs to the
                    // current cache after a switch.
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.example.lagu_nussa_dan_rara.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The foreground notification and the count go up before the downloader
                    // starts. The URI is marked pending only afterwards.
                    startDownloadNotification(notification);
                    startService(intent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Saves the active map under currentFileName. startSaver does nothing when that name is still
     * empty.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Returns false for a null URI and whenever nothing is pending.
     */
    final boolean isDownloading(final String fromUri)
    {
        if (pendingDownloads != null && fromUri != null)
        {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    private void addPendingDownload(final String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set goes back to null once empty, to match the null checks in isDownloading and
     * addPendingDownload.
     */
    private void removePendingDownload(final String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * With two active downloads, the first finish leaves 1 and keeps the notification. The second
     * reaches 0, saves if changed and removes the notification. Extra calls are clamped back to 0.
     */
    private void finishDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true whenever the item is marked cached, even with an empty path, in which case
     * nothing is changed. An existing file is deleted asynchronously and the outcome is broadcast.
     * A missing file is only marked uncached and READY, and nothing is broadcast.
     */
    public final boolean deleteCached(final String fromUri)
    {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && currentCache.isCached(fromUri))
        {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            if (success)
                            {
                                // The callback runs after the asynchronous delete and reads
                                // currentCache at that moment.
                                currentCache.setCached(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                            {
                                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else
                {
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() when there is no active map.
     */
    public final CacheItem getItem(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    /**
     * True when the active map has any entry for the URI, whatever its status or cached flag.
     */
    public final boolean isQueued(final String audioUri)
    {
        if (currentCache != null)
        {
            return currentCache.contains(audioUri);
        }

        return false;
    }

    public final boolean hasCache(final String audioUri)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(audioUri);
        }

        return false;
    }

    public final String getCachedPath(final String audioUri)
    {
        if (currentCache != null)
        {
            return currentCache.getFilePath(audioUri);
        }

        return "";
    }

    public final String getCachedFileName(final String audioUri)
    {
        if (currentCache != null)
        {
            return currentCache.getFileName(audioUri);
        }

        return "";
    }

    public final void setCached(final String fromUri, final boolean cached)
    {
        if (currentCache != null)
        {
            currentCache.setCached(fromUri, cached);
        }
    }

    public final void setCacheStatus(final String fromUri, final CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setCacheProgress(final String audioUri, final int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(audioUri, progress);
        }
    }

    public final void setCacheItemProgress(final String audioUri, final int progress, final CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setItemProgress(audioUri, progress, status);
        }
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getCachePath()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }

        return "";
    }
}
