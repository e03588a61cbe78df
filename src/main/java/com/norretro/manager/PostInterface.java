/*
 * Callback that receives a short status message when a save request finishes.
 */
package com.norretro.manager;

public interface      PostInterface {

    public void     onResponseMsg(String s);
}
