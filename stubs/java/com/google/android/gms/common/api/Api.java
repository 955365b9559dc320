// Stand-in for com.google.android.gms.common.api.Api of Google Play services, which needs the
// Google Play services app on the device: the token of an API that GoogleApiClient.Builder.addApi
// takes (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
