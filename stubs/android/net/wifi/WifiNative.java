// Stand-in for the platform's Wi-Fi native interface; the service manager only declares a field
// of this type.
package android.net.wifi;

public class WifiNative {
}
