/*
 * Robolectric tests for NetworkManager's static connectivity helpers, driven by swapping the
 * active network on the shadow ConnectivityManager and by reading the messages it logs. network()
 * installs a Wi-Fi NetworkInfo in a given detailed state, or none at all, and logs() collects the
 * messages logged under one tag. The tests check whether the device counts as connected, how an
 * outage is recorded in the static disconnectTime, that Wifi is cycled through a mocked
 * WifiManager, and that getWifiInfo returns the system connection info. Because disconnectTime is
 * static and outlives each test, the @Before method clears it first.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import core.ConnectionStats;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noOutage() {
        // Without this, an outage left over from an earlier test would make the first connected
        // check log "Network up" and break the log counts below.
        NetworkManager.disconnectTime = null;
    }

    /**
     * A null state removes the active network. Otherwise the coarse State is looked up by the
     * detailed state's name, so only names that exist in both enums (CONNECTED, CONNECTING,
     * DISCONNECTED and the like) work; IDLE, for example, would throw IllegalArgumentException.
     */
    void network(NetworkInfo.DetailedState state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state == null ? null
                : ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.valueOf(state.name())));
    }

    static List<String> logs(String tag) {
        // Keeps only the message text, in logging order, so the tests can index by position and
        // match on suffixes.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void connectedOrConnectingCounts() {
        network(NetworkInfo.DetailedState.CONNECTED);
        assertTrue(NetworkManager.isNetworkConnected(app));
        // CONNECTING counts as connected as well as CONNECTED, while both DISCONNECTED and no
        // active network count as down.
        network(NetworkInfo.DetailedState.CONNECTING);
        assertTrue(NetworkManager.isNetworkConnected(app));
        network(NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(NetworkManager.isNetworkConnected(app));
        network(null);
        assertFalse(NetworkManager.isNetworkConnected(app));
    }

    @Test
    public void anOutageIsTrackedFromItsFirstDisconnectedCheckUntilTheNetworkIsUp() {
        network(NetworkInfo.DetailedState.CONNECTED);
        NetworkManager.trackNetworkState(app);
        // Connected, with no outage pending: nothing is logged and there is no downtime.
        assertTrue(logs("ErrorReporter").isEmpty());
        assertNull(NetworkManager.getDowntime());

        network(NetworkInfo.DetailedState.DISCONNECTED);
        NetworkManager.trackNetworkState(app);
        DateTime start = NetworkManager.disconnectTime;
        assertNotNull(start);
        NetworkManager.trackNetworkState(app);
        // A second disconnected check keeps the very same start instance and logs nothing new, so
        // the outage is measured from the first failed check.
        assertSame(start, NetworkManager.disconnectTime);
        assertEquals(1, logs("ErrorReporter").size());
        assertTrue(logs("ErrorReporter").get(0).endsWith("Network down"));
        assertNotNull(NetworkManager.getDowntime());

        network(NetworkInfo.DetailedState.CONNECTED);
        NetworkManager.trackNetworkState(app);
        // The second connected check is a no-op: the count stays at 2 because disconnectTime is
        // already null.
        NetworkManager.trackNetworkState(app);
        assertNull(NetworkManager.disconnectTime);
        assertEquals(2, logs("ErrorReporter").size());
        // The duration is printed in ISO-8601 form, for example "PT0.012S".
        assertTrue(logs("ErrorReporter").get(1).matches(".*Network up after PT[0-9.]+S"));
    }

    @Test
    public void cycleWifiTurnsItOffThenOnUnlessConnectedAndOnlyIfDisconnected() {
        final WifiManager wifi = mock(WifiManager.class);
        when(wifi.isWifiEnabled()).thenReturn(true);
        // Only WIFI_SERVICE is redirected to the mock. The connectivity service still comes from
        // the application, so network() controls what cycleWifi sees.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? wifi : super.getSystemService(name);
            }
        };
        // This static count appears in the log message checked below ("after 3 failed
        // connections").
        ConnectionStats.failedConnections = 3;

        network(NetworkInfo.DetailedState.CONNECTED);
        NetworkManager.cycleWifi(context, true);
        // With onlyIfDisconnected true and the network connected, Wifi is never switched off.
        verify(wifi, never()).setWifiEnabled(false);
        assertTrue(logs("NetworkManager").contains("cycleWifi: already connected and onlyIfDisconnected is true"));

        NetworkManager.cycleWifi(context, false);
        // With the flag false, Wifi is cycled even while connected; InOrder proves it is switched
        // off before it is switched on.
        InOrder order = inOrder(wifi);
        order.verify(wifi).setWifiEnabled(false);
        order.verify(wifi).setWifiEnabled(true);
        assertTrue(logs("NetworkManager").contains("cycleWifi: Wifi cycled after 3 failed connections"));
    }

    @Test
    public void wifiInfoIsTheConnectionInfo() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // assertSame requires getWifiInfo to hand back the object from the system WifiManager's
        // getConnectionInfo, not a copy.
        assertSame(wifi.getConnectionInfo(), NetworkManager.getWifiInfo(app));
    }
}
