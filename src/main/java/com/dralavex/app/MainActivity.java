/*
 * Empty subclass of Capacitor's BridgeActivity, so all activity behavior comes from that base
 * class.
 */
package com.dralavex.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
