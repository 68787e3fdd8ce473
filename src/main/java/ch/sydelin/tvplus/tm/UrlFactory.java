/*
 * Appends start and end query parameters to a base URL that should already contain a query, e.g.
 * "u?a=1", 10, 20 gives "u?a=1&start=10&end=20".
 */
package ch.sydelin.tvplus.tm;

public abstract class UrlFactory {

  private UrlFactory() {
    super();
  }

  public static synchronized String createUrl(final String basis, final long start, final long end) {
    final StringBuffer urlBuf = new StringBuffer(basis);
    urlBuf.append("&start=");
    urlBuf.append(start);
    urlBuf.append("&end=");
    urlBuf.append(end);
    return urlBuf.toString();
  }
}
