// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which needs
// the Google Play services app on the device. The stand-in client always connects, so no result of
// a failed connection is ever made; the class is here for the listener's signature.
package com.google.android.gms.common;

public class ConnectionResult {
}
