/*
 * Callback that receives a network state as one int.
 */
package com.evvoro.slocksdk.network;

public interface NetworkChange {

  public void change(int network);
}
