/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves: written from this app's callers. One runtime permission and what the user answered.
 */
package com.tbruyelle.rxpermissions2;

/**
 * Unlike the library's Permission, this stub has no equals or hashCode.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    /** Denied, and Android would still show the rationale (the user did not choose "never ask"). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
