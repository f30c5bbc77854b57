package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Declared so the tree compiles; its work is still to come.
 */
public final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    public static boolean isNetworkAvailable()
    {
        throw new UnsupportedOperationException();
    }

    public static boolean isConnected()
    {
        throw new UnsupportedOperationException();
    }
}
