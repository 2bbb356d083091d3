package dev.oneoff.ytblock

import android.app.admin.DeviceAdminReceiver

/** Required entry point for device admin: a device owner app cannot operate without a DeviceAdminReceiver. */
class AdminReceiver : DeviceAdminReceiver()
