/* Stand-in for Google Play services' Api token (stubs/). */
package com.google.android.gms.common.api;

public final class Api {
}
