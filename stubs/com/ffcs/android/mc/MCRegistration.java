package com.ffcs.android.mc;

/**
 * Stand-in for the optional push SDK's registration class, which can't be had here. It is empty:
 * DeviceTokenGenerator only looks for it, and builds a device token when it is present.
 */
public class MCRegistration {
}
