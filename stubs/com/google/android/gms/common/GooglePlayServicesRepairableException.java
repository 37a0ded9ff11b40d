/* Stand-in for Google Play services' exception of the same name: Play services need repair. */
package com.google.android.gms.common;

/**
 * Extends Exception, not UserRecoverableException.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
