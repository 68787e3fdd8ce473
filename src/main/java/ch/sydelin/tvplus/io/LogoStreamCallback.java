/*
 * Stream callback for logo downloads that also receives the Last-Modified header.
 */
package ch.sydelin.tvplus.io;

public interface LogoStreamCallback extends StreamCallback {
  void onLastModified(String lastModified);
}
