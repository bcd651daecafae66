// Stand-in for Capacitor's PermissionState (the real library is an Android AAR that Maven can't build).
package com.getcapacitor;

/** Whether the app holds every permission of an alias. */
public enum PermissionState {
  GRANTED,
  DENIED
}
