/*
 * A Runnable whose run method does nothing when it executes.
 */
package device.connection;

class BackgroundTask implements Runnable {

  @Override
  public void run() {}
}
