/*
 * Declares a callback that receives one boolean connection status.
 */
package com.norretro.screen;

public interface SocketStatusInterface {
    public void onConnectStatus(boolean status);
}
