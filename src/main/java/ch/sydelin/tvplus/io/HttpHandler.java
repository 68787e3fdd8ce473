/*
 * Performs the app's HTTP requests through two stacks. java.net URLConnection handles the
 * callback-based GET, logo GET and POST methods. Apache HttpClient handles the stream-returning
 * GET, the status check, the form POST and the DELETE. Requests carry the no-cache, keep-alive,
 * gzip-accepting headers from getDefaultHeader unless a caller passes its own, and gzip-encoded
 * responses are wrapped in a GZIPInputStream before being handed on. Callback methods deliver
 * either an open stream or a failure code and close the stream once the callback returns, while
 * stream-returning methods give null on a non-200 status and leave closing to the caller.
 */
package ch.sydelin.tvplus.io;

import ch.sydelin.tvplus.utils.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHandler {
  /**
   * Milliseconds, used both by getUrlConnection and, through httpParams, by the Apache GET paths
   * that attach those params.
   */
  private static final int HTTP_CONNECTION_TIMEOUT = 10000;// 10 secs
  private static final int HTTP_SOCKET_TIMEOUT = 30000;// 30 secs
  private static final boolean IGNORE_SSL = false;
  private static Logger logger = LoggerFactory.getLogger(HttpHandler.class);

  /**
   * One shared params object, configured once in the static block and attached to each Apache
   * HttpGet rather than to the client.
   */
  private static final HttpParams httpParams = new BasicHttpParams();

  static {
    HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
  }

  /**
   * Shortest callback overload: forceReload is true and the default headers are used.
   */
  public static void httpGet(final String requestUrl, final StreamCallback callback) {
    httpGet(requestUrl, true, callback);
  }

  /**
   * Blocking variant that returns the decompressed body, or null on any failure; the caller must
   * close the stream.
   */
  public static InputStream httpGet(final String requestUrl) {
    return HttpHandler.httpGet(requestUrl, getDefaultHeader(), true, true);
  }

  public static void httpGet(final String requestUrl, boolean forceReload,
      final StreamCallback callback) {
    httpGet(requestUrl, getDefaultHeader(), forceReload, true, callback);
  }

  public static void httpGet(final String requestUrl, boolean forceReload, boolean cacheOn,
      final StreamCallback callback) {

    httpGet(requestUrl, getDefaultHeader(), forceReload, cacheOn, callback);
  }

  /**
   * Central callback GET. A null or empty URL returns without calling the callback at all.
   * respCode starts at -1, so a connection that is not an HttpURLConnection never reaches 200 and
   * is reported as onFailed(-1).
   */
  public static void httpGet(final String requestUrl,
      final Hashtable<String, String> headers, boolean forceReload, boolean cacheOn, final StreamCallback callback) {
    int respCode = -1;

    if (requestUrl == null || requestUrl.length() == 0) {
      return;
    }

    InputStream iStream = null;

    try {

      URLConnection urlcon =
          getUrlConnection(new URL(requestUrl), headers, IGNORE_SSL);

      if (urlcon instanceof HttpURLConnection) {
        respCode = ((HttpURLConnection) urlcon).getResponseCode();
      }

      if (respCode != 200) {
        callback.onFailed(respCode);
        logger.info("incorrect response code: " + respCode);
        return;
      }

      // Only a 200 response gets this far; any other status was already reported with its real
      // code.
      iStream = urlcon.getInputStream();
      String contentEnc = urlcon.getHeaderField("Content-Encoding");
      // gzip was requested through Accept-Encoding in the default headers, so decompress
      // transparently; any other encoding is passed through unchanged.
      if ((contentEnc != null) && contentEnc.equalsIgnoreCase("gzip")) {
        iStream = new GZIPInputStream(iStream);
      }

      if (iStream != null) {
        // The finally block closes this stream as soon as the callback returns, so the callback
        // must read it completely before returning.
        callback.onStreamAvailable(iStream);
      } else {
        callback.onFailed(respCode);
        logger.info("repsonse is null");
      }

    } catch (UnknownHostException e_free) {
      // An unknown host is reported as -2 so callers can tell a name-resolution failure apart from
      // other errors, which give -1.
      callback.onFailed(-2);
    } catch (Exception e) {
      logger.info("Requested URL: " + requestUrl, e);
      callback.onFailed(-1);
    } finally {
      try {
        if (iStream != null) {
          iStream.close();
        }
      } catch (IOException e_close) {
        logger.info("Requested URL: " + requestUrl, e_close);
      }
    }

  }

  /**
   * Same flow as the callback GET, but without gzip wrapping and with the Last-Modified header
   * reported first. On an exception it reports the status read so far: -1 if none was obtained,
   * for example for a malformed URL, or 200 if the failure came later.
   */
  public static void httpGetLogo(final String requestUrl,
      final LogoStreamCallback callback) {
    int respCode = -1;
    InputStream iStream = null;

    try {
      URL url = new URL(requestUrl);

      URLConnection urlcon =
          getUrlConnection(url, getDefaultHeader(), IGNORE_SSL);

      if (urlcon instanceof HttpURLConnection) {
        respCode = ((HttpURLConnection) urlcon).getResponseCode();
      }

      if (respCode != 200) {
        callback.onFailed(respCode);
        logger.info("incorrect response code: " + respCode);
        return;
      }

      iStream = urlcon.getInputStream();

      // onLastModified always runs before onStreamAvailable and receives null when the header is
      // absent.
      String lastMod = urlcon.getHeaderField("last-modified");
      callback.onLastModified(lastMod);

      if (iStream != null) {
        callback.onStreamAvailable(iStream);
      } else {
        callback.onFailed(respCode);
        logger.info("repsonse is null");
      }

    } catch (Exception e) {
      logger.info("Requested URL: " + requestUrl, e);
      callback.onFailed(respCode);
    } finally {
      try {
        if (iStream != null) {
          iStream.close();
        }
      } catch (IOException e) {
        logger.info("Requested URL: " + requestUrl, e);
      }
    }

  }

  /**
   * Defaults the content type to JSON.
   */
  public static void httpPost(final String requestUrl, final String body,
      final StreamCallback callback) {
    httpPost(requestUrl, getDefaultHeader(), body, callback, "application/json");
  }

  public static void httpPost(final String requestUrl, final String body,
      final String contentType, final StreamCallback callback) {
    httpPost(requestUrl, getDefaultHeader(), body, callback, contentType);
  }

  /**
   * Sends the body as a POST and accepts 200, 201 and 422; any other status goes to onFailed with
   * that code. A null body throws inside the try and is reported as onFailed(-1).
   */
  private static void httpPost(final String requestUrl,
      final Hashtable<String, String> headers, final String body,
      final StreamCallback callback, final String contentType) {
    InputStream iStream = null;
    int respCode = -1;
    try {

      final URLConnection urlcon =
          getUrlConnection(new URL(requestUrl), headers, IGNORE_SSL);

      // getBytes() and the OutputStreamWriter below both use the platform default charset, so the
      // declared length matches the bytes actually written; a non-ASCII character such as "é"
      // counts as more than one byte under a multi-byte charset.
      urlcon.setRequestProperty("Content-length",
          String.valueOf(body.getBytes().length));
      urlcon.setRequestProperty("Content-Type", contentType);
      // The cast assumes an http or https URL; any other scheme throws ClassCastException, which
      // is reported as onFailed(-1).
      final HttpURLConnection httpConnection = (HttpURLConnection) urlcon;
      httpConnection.setDoOutput(true);
      httpConnection.setRequestMethod("POST");

      OutputStreamWriter post =
          new OutputStreamWriter(httpConnection.getOutputStream());
      post.write(body);

      post.flush();

      // The body is flushed first, because getResponseCode sends the request and waits for the
      // reply.
      respCode = httpConnection.getResponseCode();

      if ((respCode != 200) && (respCode != 201) && (respCode != 422)) {
        callback.onFailed(respCode);
        logger.info("incorrect response code: " + respCode);
        return;
      }

      // 422 responses carry their body in the error stream
      if (respCode == 422) {
        iStream = httpConnection.getErrorStream();
      } else {
        iStream = httpConnection.getInputStream();
      }

      final String contentEnc =
          httpConnection.getHeaderField("Content-Encoding");
      if ((contentEnc != null) && contentEnc.equalsIgnoreCase("gzip")) {
        iStream = new GZIPInputStream(iStream);
      }

      if (iStream != null) {
        callback.onStreamAvailable(iStream);
      } else {
        callback.onFailed(respCode);
        logger.info("response is null");
        return;
      }

    } catch (final UnknownHostException h_free) {
      callback.onFailed(-2);
    } catch (final Exception e) {
      logger.info("Failed query for the requested URL: " + requestUrl, e);
      callback.onFailed(-1);
    } finally {
      if (iStream != null) {
        try {
          iStream.close();
        } catch (IOException e) {
          logger.info("Requested URL: " + requestUrl, e);
        }
      }
    }
  }

  /**
   * Builds a new DefaultHttpClient on every call, with the user agent taken from the http.agent
   * system property.
   */
  private static HttpClient getDefaultHttpClient() {
    final HttpClient httpclient = new DefaultHttpClient();
    httpclient.getParams().setParameter("http.useragent",
        System.getProperty("http.agent"));
    return httpclient;
  }

  /**
   * Apache counterpart of the blocking GET. It returns null on a non-200 status or any exception,
   * and otherwise returns an open stream the caller must close.
   */
  public static InputStream httpGet(final String requestUrl,
      final Hashtable<String, String> headers, boolean forceReload,
      boolean cacheOn) {
    try {
      InputStream iStream = null;
      final HttpClient httpclient = getDefaultHttpClient();

      HttpGet httpget = new HttpGet(requestUrl);
      httpget.setParams(httpParams);

      // setHeader replaces any header of the same name, so each key ends up with exactly one
      // value.
      if (headers != null) {

        Enumeration<String> keys = headers.keys();

        while ( keys.hasMoreElements()) {

          String key = keys.nextElement();
          String value = headers.get(key);
          httpget.setHeader(key, value);
        }

      }
      HttpResponse response = httpclient.execute(httpget);

      // iStream is still null here, so a non-200 status yields null.
      if (response.getStatusLine().getStatusCode() != 200) {
        logger.info("incorrect response code: " + response.getStatusLine().getStatusCode());
        return iStream;
      }

      HttpEntity respEntity = response.getEntity();

      iStream = respEntity.getContent();
      Header contentEnc = response.getFirstHeader("Content-Encoding");

      if ((contentEnc != null)
          && contentEnc.getValue().equalsIgnoreCase("gzip")) {

        iStream = new GZIPInputStream(iStream);
      }

      return iStream;

    } catch (Exception e) {
      logger.info("Requested URL: " + requestUrl, e);

    }

    return null;
  }

  /**
   * Returns the raw HTTP status. On an unknown host the empty catch leaves respCode at its initial
   * -2, and any other exception sets it to -1.
   */
  public static int httpGetCode(final String requestUrl) {

    Hashtable<String, String> headers = getDefaultHeader();
    int respCode = -2;
    try {

      final HttpClient httpclient = getDefaultHttpClient();

      HttpGet httpget = new HttpGet(requestUrl);
      httpget.setParams(httpParams);

      if (headers != null) {

        Enumeration<String> keys = headers.keys();

        while ( keys.hasMoreElements()) {

          String key = keys.nextElement();
          String value = headers.get(key);
          httpget.setHeader(key, value);
        }

      }
      HttpResponse response = httpclient.execute(httpget);

      respCode = response.getStatusLine().getStatusCode();


    } catch (UnknownHostException e_free) {
    } catch (Exception e) {
      logger.info("Requested URL: " + requestUrl, e);
      respCode = -1;
    }

    return respCode;

  }


  /**
   * Form-encodes the map in HashMap iteration order and runs it through doRequest. Exceptions from
   * execute, including an UnsupportedEncodingException from the entity, propagate to the caller as
   * IOException.
   */
  public static String httpPost(String requestUrl,
      HashMap<String, String> postParams) throws IOException {

    HttpPost httpPost = new HttpPost(requestUrl);
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    for (String key : postParams.keySet()) {
      nameValuePairs.add(new BasicNameValuePair(key, postParams.get(key)));
    }

    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

    // Null when the status is not 200; the stream is closed only after TextUtils.toString has
    // consumed it.
    InputStream is = HttpHandler.doRequest(httpPost);

    String result = TextUtils.toString(is);

    if (is != null) {
      is.close();
    }

    return result;
  }


  public static String httpDelete(String requestUrl,
      HashMap<String, String> params) throws IOException {

    // packQueryString always starts with '?', so a URL that already has a query, such as "x?a=1",
    // would become "x?a=1?b=2".
    String s = requestUrl + packQueryString(params);

    HttpDelete httpDelete = new HttpDelete(s);

    InputStream is = HttpHandler.doRequest(httpDelete);

    String result = TextUtils.toString(is);

    if (is != null) {
      is.close();
    }

    return result;
  }

  /**
   * Shared executor for the form POST and DELETE. It adds the default headers and runs the request
   * on a fresh client without attaching httpParams. It returns null on a non-200 status, and I/O
   * errors propagate to the caller.
   */
  public static InputStream doRequest(HttpUriRequest method) throws IOException {

    InputStream iStream = null;
    HttpClient httpclient = getDefaultHttpClient();

    Hashtable<String, String> headers = getDefaultHeader();

    if (headers != null) {
      Enumeration<String> keys = headers.keys();

      while ( keys.hasMoreElements()) {
        String key = keys.nextElement();
        String value = headers.get(key);
        method.setHeader(key, value);
      }
    }

    HttpResponse response = httpclient.execute(method);

    if (response.getStatusLine().getStatusCode() != 200) {
      logger.info("incorrect response code: " + response.getStatusLine().getStatusCode());
      return iStream;
    }

    HttpEntity respEntity = response.getEntity();

    iStream = respEntity.getContent();
    Header contentEnc = response.getFirstHeader("Content-Encoding");

    if ((contentEnc != null)
        && contentEnc.getValue().equalsIgnoreCase("gzip")) {

      iStream = new GZIPInputStream(iStream);
    }

    return iStream;
  }

  /**
   * Opens the connection without connecting; request properties and timeouts must be set here,
   * before any call such as getResponseCode triggers the connection.
   */
  private static URLConnection getUrlConnection(final URL url,
      final Hashtable<String, String> headers, boolean ignoreSsl)
      throws IOException {

    final URLConnection connection = url.openConnection();

    if (ignoreSsl && connection instanceof HttpsURLConnection) {

      trustAllHosts();

      ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      });

    }

    // The Hashtable keys are unique, so their unspecified enumeration order does not change the
    // resulting request properties.
    if (headers != null) {
      Enumeration<String> keys = headers.keys();
      String key = "";
      String value = "";

      while ( keys.hasMoreElements()) {
        key = keys.nextElement();
        value = headers.get(key);
        connection.setRequestProperty(key, value);
      }

    }

    // These timeouts apply to each connection this method creates, whatever the caller later does
    // with it.
    connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
    connection.setReadTimeout(HTTP_SOCKET_TIMEOUT);

    return connection;
  }

  /**
   * A new table is built on every call, so a caller that modifies its copy does not affect later
   * requests.
   */
  private static Hashtable<String, String> getDefaultHeader() {
    Hashtable<String, String> defaultHeader = new Hashtable<String, String>();
    defaultHeader.put("Cache-Control", "no-cache, no-store");
    defaultHeader.put("Pragma", "no-cache");
    defaultHeader.put("Connection", "keep-alive");
    defaultHeader.put("Accept", "*/*");
    defaultHeader.put("Accept-Encoding", "gzip");
    return defaultHeader;
  }

  /**
   * Builds "?k1=v1&k2=v2" with each key and value URL-encoded in UTF-8, in map iteration order.
   * For example, {a:"1 2"} gives "?a=1+2". A null or empty map gives "", and a null value throws
   * NullPointerException, which is not caught here.
   */
  private static String packQueryString(Map<String, String> map) {
    if (map == null) {
      return "";
    }

    Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
    StringBuffer sb = new StringBuffer();

    try {
      while (itr.hasNext()) {
        Map.Entry<String, String> entry = itr.next();
        // The first entry is prefixed with '?' and each later one with '&', using the buffer
        // length to tell which.
        if (sb.length() == 0) {
          sb.append("?");
        } else {
          sb.append("&");
        }
        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      logger.info(e.getMessage(), e);
    }

    return sb.toString();
  }

  /**
   * Trust every server - do not check for any certificate
   */
  private static void trustAllHosts() {

    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    } };

    try {
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    } catch (Exception e) {
      logger.info("Could not change SSLSocketFactory", e);
    }
  }

}
