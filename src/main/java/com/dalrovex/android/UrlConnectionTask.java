/*
 * Runs HTTP requests and hands the reply text to a subclass. doTask picks one static helper by the
 * chosen method, sends url and requestString, and passes the reply to treatResult, retrying on
 * failure and keeping the last exception. Each helper opens a URLConnection with the shared user
 * agent, writes any body, reads the reply line by line and joins the lines without separators; all
 * but multipost then URL-decode the text when it decodes cleanly. For https URLs the helpers first
 * install process-wide TLS defaults that defer to the platform's own certificate and hostname
 * checks. postSafe and getSafe try one service base URL, then a second.
 */
package com.dalrovex.android;

import android.util.Log;

import com.dalrovex.internetradio.RadioStationsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Subclasses supply treatResult; the static helpers can be called without any subclass.
 */
public abstract class UrlConnectionTask {

    /**
     * In doTask, post and get send requestString as a body or as a query string, the gzip variants
     * do the same but read a gzip-compressed reply, and multipost sends a multipart form built
     * from the content_type and image fields; a null method falls back to post.
     */
    public enum HttpMethod {
        post, get, multipost, gzipencodedget, gzipencodedpost
    }

    /**
     * A task that never calls setHttpMethod sends a POST with requestString as its body.
     */
    protected HttpMethod http_method = HttpMethod.post;
    protected String url;
    protected String content_type;
    protected String image; // encoded image
    protected String requestString;
    /**
     * Used in milliseconds for both the connect and the read limit by every helper except
     * multipost; being static, it is shared by all tasks.
     */
    protected static int timeout = 6000; // timeout for httpget/post
    /**
     * Static, so setUserAgent on any task changes the header sent by every later request, from any
     * task or static helper.
     */
    protected static String userAgent;

    /**
     * Reset at the start of each attempt, so after doTask it is null when an attempt succeeded and
     * otherwise holds the last attempt's failure.
     */
    protected Exception exception;

    public UrlConnectionTask(String url) {
        this.url = url;
    }

    public void setHttpMethod(HttpMethod http_method) {
        this.http_method = http_method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setRequestString(String requestString) {
        this.requestString = requestString;
    }

    public String getRequestString() {
        return requestString;
    }

    public Exception getException() {
        return exception;
    }

    public void setUserAgent(String userAgent) {
        UrlConnectionTask.userAgent = userAgent;
    }

    abstract public void treatResult(String s);

    /**
     * Plain concatenation: url "U" and requestString "x=1" give "Ux=1"; a null requestString adds
     * the text "null".
     */
    public String getTag() {
        return (url + requestString);
    }

    public void doTask() {
        // The post-decrement test runs the body with attempts at 3, 2 and 1, so there are at most
        // three tries.
        int attempts = 3;

        while(attempts-- > 0) {
            Log.v("URLURLURL", "DOTASK " + http_method + " " + url + "?" + requestString);
            exception = null;
            try {
                // treatResult runs inside the try, so an exception it throws also counts as a
                // failed attempt and the request is sent again.
                treatResult(http_method == HttpMethod.post ?
                        post(url, requestString) :
                        (http_method == HttpMethod.get ?
                                get(url + "?" + requestString) :
                                (http_method == HttpMethod.gzipencodedpost ?
                                        GZIPEncodedPost(url, requestString) :
                                        (http_method == HttpMethod.gzipencodedget ?
                                                GZIPEncodedGet(url + "?" + requestString) :
                                                (http_method == HttpMethod.multipost ?
                                                        multipost(url, requestString, content_type, image) :
                                                        post(url, requestString)

                                                )
                                        )
                                )
                        )
                );
                // Leaving on the first success keeps treatResult from being called more than once.
                break;
            } catch (IOException e) {
                exception = e;
                ErrReporter.reportNonFatal(e);
                LogWrapper.e("===", "try-catch", e);
            } catch (Throwable e) {
                 // Errors and other throwables that are not IOExceptions are wrapped so
                 // getException still returns an Exception.
                 exception = new Exception(e);
                ErrReporter.reportNonFatal(e);
                LogWrapper.e("===", "try-catch", e);
            }

        }
    }



    /**
     * Any exception from the first base URL is logged and the same path is posted to the second;
     * only the second try's IOException reaches the caller.
     */
    public static String postSafe(String postUrl, String postData) throws IOException {
        try{
            return post(RadioStationsActivity.serviceUrl + postUrl, postData);
        }catch (Exception ex){ LogWrapper.e("===", "try-catch", ex); }
        return post(RadioStationsActivity.serviceUrl1 + postUrl, postData);
    }

    // will send http request to specified url
    public static String post(String postUrl, String postData) throws IOException {
        URLConnection connection;
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            URL url = new URL(postUrl);
            // Runs before openConnection so the defaults it installs apply to this connection.
            if (url.getProtocol().equalsIgnoreCase("https")) {
                trustSystemCerts();
            }

            connection = url.openConnection();

            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/json");

            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            // Enabling output makes the connection send the body, which for HTTP means a POST.
            connection.setDoOutput(true);

            out = new PrintWriter(new OutputStreamWriter(connection
                    .getOutputStream(), "UTF-8"), true);

            out.print(postData);
            // Closing the writer finishes the body before the reply is requested; the second close
            // in finally then has no effect.
            out.close();

            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuffer outs = new StringBuffer();
            String tmp;
            // readLine drops line terminators, so a reply "a\nb" comes back as "ab".
            while ((tmp = in.readLine()) != null) {
                outs.append(tmp);
            }
            in.close();

            try {
                // Decoding turns "+" into a space and %XX escapes into characters, so "a%20b+c"
                // becomes "a b c"; a malformed escape such as a trailing "%" throws
                // IllegalArgumentException and the raw text is returned instead.
                return java.net.URLDecoder.decode(outs.toString(), "UTF-8");
            } catch (IllegalArgumentException e) {
                LogWrapper.e("===", "try-catch", e);
                return outs.toString();
            } catch (UnsupportedEncodingException e1) {
                LogWrapper.e("===", "try-catch", e1);
                return outs.toString();
            }
        } finally {
            if (out != null) {
                out.close();
            }

            if (in != null) {
                in.close();
            }

        }


    }
    
    /**
     * Same fallback as postSafe, with the path appended to each base URL for a GET.
     */
    public static String getSafe(String getUrl) throws IOException { 
      
        try{
            return get(RadioStationsActivity.serviceUrl + getUrl);
        }catch (Exception ex){  LogWrapper.e("===", "try-catch", ex); }

        return get(RadioStationsActivity.serviceUrl1 + getUrl);
    }

    public static String get(String getUrl) throws IOException {
        URLConnection connection;
        BufferedReader in = null;

        // The URL and connection are built outside the try, so a malformed URL throws before any
        // reader exists.
        URL url = new URL(getUrl);
        if (url.getProtocol().equalsIgnoreCase("https")) {
            trustSystemCerts();
        }

        connection = url.openConnection();

        connection.setRequestProperty("User-Agent", userAgent);


        // With output left off, the HTTP request is a GET.
        connection.setDoInput(true);



        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);

        try {

            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuffer outs = new StringBuffer();
            String tmp;
            while ((tmp = in.readLine()) != null) {
                outs.append(tmp);
            }
            in.close();

            try {
                return java.net.URLDecoder.decode(outs.toString(), "UTF-8");
            } catch (IllegalArgumentException e) {
                LogWrapper.e("===", "try-catch", e);
                return outs.toString();
            } catch (UnsupportedEncodingException e1) {
                LogWrapper.e("===", "try-catch", e1);
                return outs.toString();
            }catch (OutOfMemoryError e2) {
                LogWrapper.e("===", "try-catch", e2);
                return outs.toString();
            }
        } finally {

            if (in != null) {
                in.close();
            }


        }
    }

    public static String GZIPEncodedPost(String postUrl, String postData) throws IOException {
        URLConnection connection;
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            URL url = new URL(postUrl);
            if (url.getProtocol().equalsIgnoreCase("https")) {
                trustSystemCerts();
            }

            connection = url.openConnection();

            connection.setRequestProperty("User-Agent", userAgent);
            // Only gzip is requested, and the reply stream is unzipped below without checking the
            // response encoding, so a reply that is not gzip data makes GZIPInputStream throw an
            // IOException.
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setDoOutput(true);

            // Unlike post, this writer and the reader below use the platform's default charset,
            // and no Content-Type header is set.
            out = new PrintWriter(connection.getOutputStream());

            out.print(postData);
            out.close();

            in = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(connection.getInputStream())));
            StringBuffer outs = new StringBuffer();
            String tmp;
            while ((tmp = in.readLine()) != null) {
                outs.append(tmp);
            }
            in.close();

            try {
                return java.net.URLDecoder.decode(outs.toString(), "UTF-8");
            } catch (IllegalArgumentException e) {
                LogWrapper.e("===", "try-catch", e);
                return outs.toString();
            } catch (UnsupportedEncodingException e1) {
                LogWrapper.e("===", "try-catch", e1);
                return outs.toString();
            }
        } finally {
            if (out != null) {
                out.close();
            }

            if (in != null) {
                in.close();
            }

        }
    }

    public static String GZIPEncodedGet(String getUrl) throws IOException {
        URLConnection connection;

        BufferedReader in = null;


        URL url = new URL(getUrl);
        if (url.getProtocol().equalsIgnoreCase("https")) {
            trustSystemCerts();
        }

        connection = url.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setDoInput(true);
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);

        try {

            in = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(connection.getInputStream())));

            StringBuffer outs = new StringBuffer();
            String tmp;
            while ((tmp = in.readLine()) != null) {
                outs.append(tmp);
            }
            in.close();

            try {
                return java.net.URLDecoder.decode(outs.toString(), "UTF-8");
            } catch (IllegalArgumentException e) {
                LogWrapper.e("===", "try-catch", e);
                return outs.toString();
            } catch (UnsupportedEncodingException e1) {
                LogWrapper.e("===", "try-catch", e1);
                return outs.toString();
            } catch (OutOfMemoryError e2) {
                LogWrapper.e("===", "try-catch", e2);
                return outs.toString();
            }
        } finally {

            if (in != null) {
                in.close();
            }


        }


    }

    public static String multipost(String urlTo, String post, String encodedImageType, String encodedImage) throws IOException {
        URLConnection connection = null;
        // The boundary is the current time in milliseconds written in hex; it must not occur
        // inside any part's data.
        final String boundary = Long.toHexString(System.currentTimeMillis());

        PrintWriter writer = null;
        BufferedReader in = null;
        try {
            URL url = new URL(urlTo);
            if (url.getProtocol().equalsIgnoreCase("https")) {
                trustSystemCerts();
            }
            connection = url.openConnection();


            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);


            OutputStream output = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);

            // Pairs split on "&", then on the first "=" only: "a=1&b=x=y&c" gives parts a with
            // "1", b with "x=y" and c with an empty value.
            String[] request_paiars = post.split("&");
            for (String pair : request_paiars) {
                String[] key_value = pair.split("=", 2);
                writer.append("--" + boundary).append("\r\n");
                // Field names go out unquoted, exactly as they appear in requestString.
                writer.append("Content-Disposition: form-data; name=" + key_value[0]).append("\r\n");
                writer.append("\r\n");
                writer.append(key_value.length > 1 ? key_value[1] : "").append("\r\n").flush();
            }
            // The image part always follows the form fields, with encodedImageType as its
            // Content-Type and its text written through the UTF-8 writer.
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=image").append("\r\n");
            writer.append("Content-Type: " + encodedImageType).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n").flush();
            writer.append(encodedImage).flush();
            writer.append("\r\n").flush();
            // The trailing "--" after the boundary marks the end of the multipart body.
            writer.append("--" + boundary + "--").append("\r\n");

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer outs = new StringBuffer();
            String tmp;
            while ((tmp = in.readLine()) != null) {
                outs.append(tmp);
            }
            in.close();


            // The reply is read with the default charset and returned without URL-decoding, unlike
            // the other helpers.
            return outs.toString();
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (in != null) {
                in.close();
            }

        }
    }

    // The platform's own hostname check, kept before the default below is replaced.
    private static final HostnameVerifier systemHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    // The platform's own trust manager, which checks a chain against the system's trusted authorities.
    private static X509TrustManager systemTrustManager() throws GeneralSecurityException {
        // A null KeyStore makes the factory use the system's default trusted authorities; the
        // first trust manager it returns is taken as the X509 one.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * Called before every https connection, it replaces the process-wide default socket factory
     * and hostname verifier, which affects every HttpsURLConnection opened later in the process,
     * not only this class's.
     */
    private static void trustSystemCerts() {
        // If building the context throws, the catch keeps the previous default factory, yet the
        // hostname verifier below is installed either way.
        try {
            // Create a trust manager that validates server certificate chains as the platform does
            final X509TrustManager systemTrust = systemTrustManager();
            // Client checks do nothing, since this side only verifies the server; server checks go
            // straight to the system trust manager, which throws CertificateException for a chain
            // it does not accept.
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                            systemTrust.checkServerTrusted(certs, authType);
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }
            };

            // Install the checking trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }

        // An https URL is reached only with a certificate that the system trusts, for its own host name
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            // Delegating to the verifier captured at class load, not to the current default, keeps
            // the installed verifier from calling itself.
            public boolean verify(String hostname, SSLSession session) {
                return systemHostnameVerifier.verify(hostname, session);
            }
        });


    }

    /**
     * Installs the same platform-delegating defaults without making a request; here the verifier
     * is set first, so a failure building the context is logged and leaves the new verifier with
     * the old factory.
     */
    public static void useSystemTrust() {
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return systemHostnameVerifier.verify(hostname, session);
                }
            });
            final X509TrustManager systemTrust = systemTrustManager();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    systemTrust.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array lists no accepted issuers; whether a server chain passes is
                    // decided by checkServerTrusted alone.
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
        }
    }

}
