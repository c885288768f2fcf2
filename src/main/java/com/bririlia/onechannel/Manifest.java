/*
 * Holds the reboot permission name as a string constant.
 */
package com.bririlia.onechannel;

public final class Manifest {
    public static final class permission {
        public static final String REBOOT = "android.permission.REBOOT";
    }
}
