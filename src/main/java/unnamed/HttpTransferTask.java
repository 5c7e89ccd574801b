/*
 * Runs one HTTP download or upload on its own background thread and reports the outcome to an
 * OnHttpTransListener. startGet or startPost fill in the request fields and start the thread; run
 * then builds an Apache HttpClient, has prepareRequest create the GET or POST, and loops over
 * executing it, following redirects itself, retrying through shouldRetry and streaming the body to
 * the listener. cancel sets a volatile flag that run checks between blocking steps, aborting the
 * request when it sees it. On every exit path run shuts the client down and calls exactly one of
 * onCanceled, onFinish or onError.
 */
package unnamed;

import com.iflytek.yd.http.listener.OnHttpTransListener;
import com.iflytek.yd.log.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpTransferTask extends Thread {

    private OnHttpTransListener listener;
    /**
     * Written by cancel from the caller's thread and read by run on this thread; volatile makes
     * each check in run see the latest value.
     */
    private volatile boolean cancelled;
    /**
     * 1 is a GET (set by startGet), 2 is a POST of postData (set by startPost), and any other
     * value makes prepareRequest POST the contents of file.
     */
    private int requestMethod;
    private String url;
    private int bufferSize;
    private byte[] postData;
    private File file;
    /**
     * shouldRetry compares failedAttempts against this, so at its initial 0 no failed attempt is
     * retried.
     */
    private int retryCount = 0;
    private int retryInterval = 1000;
    private String etag;
    /**
     * Number of bytes the caller already holds; when positive, the GET asks for the rest with a
     * Range header and run expects 206 instead of 200.
     */
    private long rangeStart;
    private boolean acceptGzip = false;
    /**
     * Reset to 0 by the start methods and raised once per failure in shouldRetry.
     */
    private int failedAttempts;
    /**
     * Counts redirects followed in run; the 21st ends the transfer with an error.
     */
    private int redirectCount;
    private HttpRequestBase request;
    private HttpClient client;
    private HttpHost proxy;
    private Credentials credentials;

    /**
     * The listener is required because run reports every outcome through it; a null one is
     * rejected here instead of failing later on the worker thread.
     */
    public HttpTransferTask(OnHttpTransListener listener) {

        this.listener = listener;

        if (this.listener == null) {

            throw new NullPointerException("the OnHttpTransListener object can not be null");
        }
    }

    /**
     * Builds this.request from the current url and fields; run calls it once before the loop and
     * again after each redirect, so the Range, If-Match and body are set up anew for the new URL.
     * Returns 0 on success, 801706 when the URL cannot be turned into a request, and 801812 when
     * the upload file cannot be opened.
     */
    private int prepareRequest() {

        if (this.requestMethod == 1) {

            HttpGet httpGet;

            try {

                httpGet = new HttpGet(this.url);
            } catch (Exception exception) {

                Logging.e("HttpClients", "", exception);

                return 801706;
            }

            // A Range of "bytes=1000-" asks for everything from byte 1000 on; If-Match is added
            // only with a known etag, so the server can refuse the range if the resource has
            // changed.
            if (this.rangeStart > 0) {

                if (this.etag != null) {

                    httpGet.addHeader("If-Match", this.etag);
                }

                httpGet.addHeader("Range", "bytes=" + this.rangeStart + "-");
            }

            this.request = httpGet;
        } else {

            HttpPost httpPost;

            try {

                httpPost = new HttpPost(this.url);
            } catch (Exception exception) {

                Logging.e("HttpClients", "", exception);

                return 801706;
            }

            // Only POSTs can ask for gzip; a GET never sends Accept-Encoding here.
            if (this.acceptGzip) {

                httpPost.addHeader("Accept-Encoding", "gzip");
            }

            try {

                if (this.requestMethod == 2) {

                    httpPost.setEntity(new ByteArrayEntity(this.postData));
                } else {

                    // The file length is passed as the entity length and chunking is turned off,
                    // so the upload is sent with a fixed Content-Length.
                    InputStreamEntity inputStreamEntity = new InputStreamEntity(new FileInputStream(this.file), this.file.length());

                    inputStreamEntity.setContentType("binary/octet-stream");
                    inputStreamEntity.setChunked(false);

                    httpPost.setEntity(inputStreamEntity);
                }
            } catch (FileNotFoundException fileNotFoundException) {

                return 801812;
            }

            this.request = httpPost;
        }

        return 0;
    }

    // Strips any parameters (after ';') from a Content-Type value
    private static String parseMimeType(String contentType) {

        try {

            // Lower-casing with Locale.ENGLISH keeps the result the same on every device locale.
            // For example "Text/HTML; charset=UTF-8" becomes "text/html", and a null input ends in
            // the catch and returns null.
            contentType = contentType.trim().toLowerCase(Locale.ENGLISH);

            int sem = contentType.indexOf(';');

            if (sem != -1) {

                contentType = contentType.substring(0, sem);
            }
        } catch (NullPointerException exception) {

            contentType = null;
        }

        return contentType;
    }

    /**
     * Counts the current failure and, when attempts remain, sleeps retryInterval ms before
     * reporting that run should try again. With retryCount 3, the first and second failures sleep
     * and retry, and the third (3 < 3 is false) ends the transfer. An interrupt only cuts the
     * sleep short; the retry still happens.
     */
    private boolean shouldRetry() {

        boolean isRetry = false;
        this.failedAttempts = this.failedAttempts + 1;

        if (this.failedAttempts < this.retryCount) {

            try {

                sleep(this.retryInterval);
            } catch (InterruptedException interruptedException) {

                interruptedException.printStackTrace();
            }

            isRetry = true;
        }

        return isRetry;
    }

    /**
     * Only raises the flag; run notices it at its next check, aborts the request and reports
     * onCanceled.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Plain GET from the start of the resource, with no Range or If-Match header.
     */
    public final void startGet(String url) {
        startGet(url, 0, null);
    }

    /**
     * All fields must be set before start, since run reads them once the thread begins. The thread
     * is started only if it is not already running.
     */
    public final void startGet(String url, long rangeStart, String etag) {

        this.requestMethod = 1;
        this.url = url;
        this.bufferSize = 4096;
        this.rangeStart = rangeStart;
        this.failedAttempts = 0;
        this.redirectCount = 0;
        this.etag = etag;
        try {

            if (!this.isAlive()) {

                start();
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Same as startGet but for a POST of data; acceptGzip adds an Accept-Encoding gzip header.
     */
    public final void startPost(String url, byte[] data, boolean acceptGzip) {

        this.requestMethod = 2;
        this.url = url;
        this.bufferSize = 4096;
        this.postData = data;
        this.failedAttempts = 0;
        this.redirectCount = 0;
        this.acceptGzip = acceptGzip;
        try {

            if (!this.isAlive()) {

                start();
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Read once when run builds its client, so it must be set before startGet or startPost to take
     * effect.
     */
    public final void setProxy(HttpHost proxy) {

        this.proxy = proxy;
    }

    /**
     * Applied to any auth scope when run builds its client; like the proxy, it must be set before
     * the transfer starts.
     */
    public final void setCredentials(Credentials credentials) {

        this.credentials = credentials;
    }

    /**
     * Performs the whole transfer on this thread. errorCode starts at -1 and is set to 0 only when
     * the body ends at exactly the expected length, which is the only case that reaches onFinish.
     */
    @Override
    public final void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        InputStream reader = null;
        String errorMess = null;
        int errorCode = -1;
        // Starts at rangeStart so bytes already held count toward the expected total and the final
        // length check.
        long downloadedLen = this.rangeStart;

        try {

            // The same buffer is handed to every onData call and refilled by the next read, so
            // only its first len bytes are new each time.
            byte[] buffer = new byte[this.bufferSize];
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            HttpConnectionParams.setStaleCheckingEnabled(basicHttpParams, false);
            HttpConnectionParams.setConnectionTimeout(basicHttpParams, 20000);
            HttpConnectionParams.setSoTimeout(basicHttpParams, 20000);
            HttpConnectionParams.setSocketBufferSize(basicHttpParams, 8192);
            // Automatic redirects are turned off so the loop below can count them and rebuild the
            // request for each new URL itself.
            HttpClientParams.setRedirecting(basicHttpParams, false);
            HttpProtocolParams.setUserAgent(basicHttpParams, "Android/InputMethod");
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);

            DefaultHttpClient httpClient = new DefaultHttpClient(threadSafeClientConnManager, basicHttpParams);

            if (this.proxy != null) {

                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, this.proxy);
            }

            if (this.credentials != null) {

                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, this.credentials);
            }

            // Kept in a field so the finally block can shut down its connection manager however
            // run exits.
            this.client = httpClient;

            int result = prepareRequest();
            if (result != 0) {

                errorCode = result;
                errorMess = "create http request instance error";

                return;
            }

            // Each pass executes the current request once and then follows a redirect, retries
            // after a failure, or streams the body and ends.
            while (true) {

                if (this.cancelled) {

                    break;
                }

                errorMess = null;
                boolean isRetry;
                HttpResponse httpResponse;

                try {

                    // IllegalArgumentException is reported as 801701; any other failure is
                    // reported as 801702. Both abort the request and go through shouldRetry.
                    httpResponse = this.client.execute(this.request);
                } catch (IllegalArgumentException illegalArgumentException) {

                    errorCode = 801701;
                    errorMess = illegalArgumentException.getMessage();

                    this.request.abort();

                    isRetry = shouldRetry();
                    if (!isRetry) {

                        break;
                    }
                    continue;
                } catch (Exception exception) {

                    errorCode = 801702;
                    errorMess = exception.getMessage();

                    this.request.abort();

                    isRetry = shouldRetry();
                    if (!isRetry) {

                        break;
                    }
                    continue;
                }

                // execute can block for up to the 20 s timeouts, so cancellation is checked again
                // once it returns.
                if (this.cancelled) {

                    this.request.abort();
                    break;
                }

                // A resumed download expects 206 Partial Content instead of 200
                boolean resumed = this.rangeStart > 0;
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {

                    // A limit of 20 ends redirect loops: the 21st redirect fails with 801705.
                    this.redirectCount = this.redirectCount + 1;

                    if (this.redirectCount > 20) {

                        this.request.abort();
                        errorCode = 801705;
                        errorMess = "redirection exceeds max of 20";
                        break;
                    }

                    Header locationHeader = httpResponse.getFirstHeader("Location");

                    if (locationHeader == null) {

                        this.request.abort();

                        errorCode = 801703;
                        errorMess = "redirection location is null";
                        break;
                    }

                    try {

                        URI uri = new URI(this.url);
                        this.url = uri.resolve(new URI(locationHeader.getValue())).toString();
                    } catch (Exception exception) {

                        errorCode = 801703;
                        errorMess = exception.getMessage();

                        this.request.abort();

                        break;
                    }

                    // The old request is aborted so its connection is freed before prepareRequest
                    // builds the request for the new URL.
                    this.request.abort();

                    result = prepareRequest();
                    if (result != 0) {

                        errorCode = result;
                        errorMess = "create http request instance error";

                        break;
                    }

                } else if (!resumed && statusCode != HttpStatus.SC_OK || resumed && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {

                    // For example, a resume from byte 1000 answered with 200 instead of 206 is
                    // treated as an error here, since that body would start over at byte 0.
                    errorCode = statusCode;
                    errorMess = "http status error, please look in relevent RFCs";
                    this.request.abort();
                    isRetry = shouldRetry();
                    if (!isRetry) {

                        break;
                    }
                } else {

                    long totalLen = 0;
                    String disposition = null;
                    String contentLocation = null;
                    String contentType = null;
                    String lenStr = null;
                    String etag = null;
                    Header header = httpResponse.getFirstHeader("Content-Disposition");

                    if (header != null) {

                        disposition = header.getValue();
                    }

                    header = httpResponse.getFirstHeader("Content-Location");

                    if (header != null) {

                        contentLocation = header.getValue();
                    }

                    header = httpResponse.getFirstHeader("Content-Type");

                    if (header != null) {

                        contentType = parseMimeType(header.getValue());
                    }

                    header = httpResponse.getFirstHeader("Content-Length");

                    if (header != null) {

                        lenStr = header.getValue();
                    }

                    header = httpResponse.getFirstHeader("ETag");

                    if (header != null) {

                        etag = header.getValue();
                    }

                    // A Content-Length that is not a number is rejected like a missing one.
                    if (lenStr != null) {

                        try {

                            totalLen = Long.parseLong(lenStr);
                        } catch (NumberFormatException numberFormatException) {

                            errorCode = 801703;
                            errorMess = numberFormatException.getMessage();

                            this.request.abort();
                            break;
                        }
                    }

                    // On a resume Content-Length counts only the remaining bytes, so the held
                    // bytes are added back: rangeStart 1000 and Content-Length 500 give totalLen
                    // 1500.
                    if (downloadedLen > 0) {

                        totalLen += downloadedLen;
                    }

                    // Without a resume, a missing Content-Length leaves totalLen at 0 and ends the
                    // transfer here.
                    if (totalLen <= 0) {

                        errorCode = 801703;
                        errorMess = "http content length is not positive";

                        this.request.abort();
                        break;
                    }

                    if (this.cancelled) {

                        this.request.abort();
                        break;
                    }

                    // The listener gets the full expected length, the URL reached after any
                    // redirects, and the parsed headers. A non-zero return ends the transfer with
                    // that value as errorCode and the listener's own description.
                    int callbackRes = this.listener.onHeaders(totalLen, contentType, this.url, etag, disposition, contentLocation);

                    if (this.cancelled) {

                        this.request.abort();
                        break;
                    }

                    if (callbackRes != 0) {

                        errorCode = callbackRes;
                        errorMess = this.listener.getErrorDescription();

                        this.request.abort();

                        break;
                    }

                    try {

                        reader = httpResponse.getEntity().getContent();

                        if (this.cancelled) {

                            this.request.abort();
                            break;
                        }

                        while (true) {

                            // read blocks until data arrives, so cancellation is checked right
                            // after it returns.
                            int len = reader.read(buffer);

                            if (this.cancelled) {

                                this.request.abort();
                                break;
                            }

                            // End of stream counts as success only when the bytes received reach
                            // exactly totalLen, e.g. 1000 held plus 500 read against 1500.
                            if (len == -1) {

                                if (downloadedLen != totalLen) {

                                    errorCode = 801703;
                                    errorMess = "http content length and downloaded length is not valid";

                                    this.request.abort();
                                } else {

                                    errorCode = 0;
                                }

                                break;
                            }

                            // A non-zero return from onData stops the download. If cancel came
                            // first, errorCode is left alone because onCanceled is reported
                            // instead.
                            callbackRes = this.listener.onData(buffer, len);

                            if (callbackRes != 0) {

                                if (!this.cancelled) {

                                    errorCode = callbackRes;
                                    errorMess = this.listener.getErrorDescription();
                                }

                                this.request.abort();
                                break;
                            }

                            downloadedLen = downloadedLen + len;

                            if (this.cancelled) {

                                this.request.abort();
                                break;
                            }
                        }

                        // Leaving the read loop for any reason ends the whole transfer; only an
                        // exception from reading leads to another attempt.
                        break;
                    } catch (Exception exception) {

                        // Read failures go through shouldRetry, so a retry runs the same request
                        // again.
                        errorCode = 801702;
                        errorMess = exception.getMessage();

                        this.request.abort();

                        isRetry = shouldRetry();
                        if (!isRetry) {

                            break;
                        }
                    } finally {

                        // The stream is closed and cleared on every pass, so a retry never reads
                        // from the stream of an earlier response.
                        if (null != reader) {

                            try {

                                reader.close();
                            } catch (Exception exception) {

                                exception.printStackTrace();
                            }

                            reader = null;
                        }
                    }
                }
            }
        } finally {

            // Also runs after the early return when prepareRequest fails, so that case is reported
            // through onError too.
            Logging.d("HttpClients", "finally | mCancel = " + this.cancelled + " code=" + errorCode);

            if (this.client != null) {

                this.client.getConnectionManager().shutdown();
                this.client = null;
            }

            try {

                // A cancellation wins over any errorCode, so a transfer cancelled after it
                // finished reading is still reported as cancelled. Exceptions from the listener
                // are caught so they do not escape the thread.
                if (this.cancelled) {

                    this.listener.onCanceled();
                } else if (errorCode == 0) {

                    this.listener.onFinish();
                } else {

                    this.listener.onError(errorCode, errorMess);
                }
            } catch (Exception exception) {

                exception.printStackTrace();
            }
        }
    }
}
