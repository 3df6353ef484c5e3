/*
 * Launches the Capacitor bridge activity, adding no behaviour of its own.
 */
package tech.lorromex.iptv;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
