/*
 * Callback contract through which received text and connection up/down changes are delivered.
 */
package com.norretro.WebsocketClient;

public interface WebSocketDataListenr {
    public void OnMessageReceive(String text);
    public void OnWebsocketStatus(boolean status);


}
