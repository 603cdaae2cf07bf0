// Stand-in for Google Play services: the exception for Play services that the user can repair.
package com.google.android.gms.common;

/**
 * Extends Exception directly, not UserRecoverableException as in Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
