package com.bririlia.onechannel.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin component, named by LoginActivity.
 */
public class DevAdminReceiver extends DeviceAdminReceiver {
}
