/*
 * Receives AdView events: init after AdInit, and callback(event, data) otherwise.
 */
package ru.quavatia.adlib;

public interface Callback {
  void init();
  void callback(String event, String data);
}
