/*
 * Answers two connectivity questions for code that holds no Context. Both public checks fetch the
 * active network's NetworkInfo through one private helper, which finds the process's Application
 * by reflection and asks its ConnectivityManager. Nothing is cached, so each call asks the system
 * afresh.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the system's connectivity service.
 */
public final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * True when the active network is available, though it may still be connecting.
     */
    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // A null NetworkInfo, whether from no active network or no Application, reads as false.
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is connected and can carry data.
     */
    public static boolean isConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The callers hold no Context, so the connectivity service is reached through the process's
     * Application, which ActivityThread keeps for the whole process. Without one there is no
     * answer, and null means no network.
     */
    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo()
    {
        try
        {
            // currentApplication is a static method, so it is invoked with a null receiver.
            Application application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application != null)
            {
                ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null)
                {
                    // This is itself null when no network is active.
                    return connectivity.getActiveNetworkInfo();
                }
            }
        } catch (ReflectiveOperationException e)
        {
            // No application to ask
        }
        // Reached when the Application or the connectivity service is missing, or the reflective
        // call failed.
        return null;
    }
}
