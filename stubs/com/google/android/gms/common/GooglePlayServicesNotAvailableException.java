/* Stand-in for Google Play services' exception of the same name: Play services are missing. */
package com.google.android.gms.common;

/**
 * Lacks the library's errorCode field.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
