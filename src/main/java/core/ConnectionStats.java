package core;

/**
 * Counters of the connection to the server.
 */
public final class ConnectionStats
{
    public static int failedConnections = 0;
}
