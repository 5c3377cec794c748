/*
 * Sends JSON requests to one REST endpoint by HTTP POST, each on its own HttpThread, and hands the
 * parsed JSON reply to a Callback on the main thread. login and invokerRequest draw ids from a
 * shared synchronized counter and return them at once, so callers match replies by id. Session
 * cookies live in the WebView CookieManager: login clears them, each response's Set-Cookie headers
 * go through parseCookies and are stored under the API host, and later requests send them back. A
 * reply that reports no session makes the thread log in again with the stored credentials and
 * repeat the request under its original id.
 */
package pl.meldabex.wsiiz.backend;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.singletons.ClientSpecificConstants;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;

public class RestServerBackend extends Backend {

    /**
     * Last id handed out; it starts at 0, so the first request gets 1. Only the synchronized
     * public methods advance it, so two callers never get the same new id.
     */
    private int mRequestId = 0;
    /**
     * Handler bound to the main looper; every result is posted through it, so Callback.run always
     * executes on the UI thread.
     */
    private Handler mHandler;

    public RestServerBackend() {
        super();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public synchronized int login(JSONObject args, Callback callback) {
        int rid = mRequestId + 1;
        mRequestId = rid;

        // cleanup cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // Drops every stored cookie, including any earlier session cookie, before a new session is
        // opened.
        cookieManager.removeAllCookie();

        JSONObject jsonLogin = new JSONObject();
        try {
            // Credentials are sent wrapped under open_session, e.g.
            // {"open_session":{"login":...}}; if put fails, the request still goes out as an empty
            // object.
            jsonLogin.put("open_session", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new HttpThread(rid, jsonLogin, callback).start();
        return rid;
    }

    @Override
    public synchronized int invokerRequest(JSONObject args, Callback callback) {
        // Each call gets a fresh id; args are sent as the body unchanged.
        int rid = mRequestId + 1;
        mRequestId = rid;

        new HttpThread(rid, args, callback).start();
        return rid;
    }

    // repeats a request under its original request id
    private int invokerRequest(JSONObject args, Callback callback, int lastInvokerId) {
        // Reuses the caller's id and leaves mRequestId alone, so the repeated request answers
        // under the id the first call returned. No synchronization is needed because no shared
        // counter is touched.
        int rid = lastInvokerId;

        new HttpThread(rid, args, callback).start();
        return rid;
    }

    /**
     * One request per thread. The callback always runs on the main thread. When a stale session
     * triggers a re-login, the retried request reports instead, or the refused login's answer.
     */
    private class HttpThread extends Thread {
        int mRequestId;
        JSONObject mArgs;
        /**
         * Reply for the callback; it starts empty so the error paths can add Status to it.
         */
        JSONObject mResult;
        Callback mCallback;
        /**
         * Id of this request's pending re-login or field-of-study request. Callbacks carrying any
         * other id are ignored.
         */
        volatile int mTryToLoginRequestId = 0;

        HttpThread(int rid, JSONObject args, Callback callback) {
            mRequestId = rid;
            mArgs = args;
            mCallback = callback;
            mResult = new JSONObject();
        }

        @Override
        public void run() {
            boolean connection_error = false;
            HttpURLConnection urlConnection = null;
            try {
                final int timeout_connection = Constants.CONNECTION_TIMEOUT;
                final int timeout_socket = Constants.SOCKET_TIMEOUT;
                URL url = new URL(Constants.BACKEND_API_URL);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(timeout_connection);
                urlConnection.setReadTimeout(timeout_socket);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Redirects are not followed, so a 3xx reply takes the non-200 branch and reports
                // httperror with that code.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                // Chunk length 0 selects the default chunk size, so the body is streamed without a
                // Content-Length header.
                urlConnection.setChunkedStreamingMode(0);

                JSONObject jsonParam = mArgs;

                CookieManager cookieManager = CookieManager.getInstance();
                // Sends the cookies stored for the host that earlier responses' cookies were saved
                // under; that host is recorded in Preferences by the Set-Cookie handling below.
                if (cookieManager.hasCookies()) {
                    String cookie = cookieManager.getCookie(Preferences.getCookieDomain());
                    urlConnection.setRequestProperty("Cookie", cookie);
                    Log.i("dbg", "Setting Cookie");
                }

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // The body is the JSON text encoded as UTF-8 bytes.
                wr.write(jsonParam.toString().getBytes("UTF-8"));
                wr.flush();

                URI uri = new URI(Constants.BACKEND_API_URL);

                // getResponseCode completes the exchange; the headers and the body are read only
                // after it.
                int responseCode = urlConnection.getResponseCode();

                List<String> setCookieHeaders = urlConnection.getHeaderFields().get("Set-Cookie");
                // parseCookies returns an empty list, never null, when the reply has no Set-Cookie
                // header.
                List<Cookie> cookies = parseCookies(uri, setCookieHeaders);
                if (cookies != null && cookies.size() > 0) {
                    for (Cookie item : cookies) {
                        // Only name and value survive; path, expiry and the other attributes from
                        // the header are dropped, and the domain is forced to the API host.
                        String cookieString = item.getName() + "=" + item.getValue() + "; domain=" + uri.getHost();
                        Log.i("dbg", "Saving Cookie:" + item.getName());
                        // Cookies that the spec left without a domain are not stored.
                        if (item.getDomain() != null) {
                            CookieManager.getInstance().setCookie(uri.getHost(), cookieString);
                            Preferences.setCookieDomain(uri.getHost());
                        }
                    }
                    // CookieSyncManager.getInstance throws IllegalStateException unless
                    // createInstance ran earlier in the process.
                    CookieSyncManager.getInstance().sync();
                }

                final class Status {
                    boolean loggedIn = false;
                }
                ;
                final Status loginStatus = new Status();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),
                            Charset.defaultCharset()));
                    String line;
                    StringBuffer jsonReply = new StringBuffer();

                    // Line breaks are dropped while reading; the JSON parse below does not need
                    // them.
                    while ((line = br.readLine()) != null) {
                        jsonReply.append(line);
                    }
                    br.close();

                    // session expired on the server: log in again and repeat the request
                    if (loginStatus.loggedIn == true || jsonReply.indexOf("No session for") >= 0) {
                        // This thread returns without calling back. The retried request, or the
                        // refused login's answer, reports to the same callback under the same id.
                        ReloginAndInvokeLastRequest(mArgs, mCallback, mRequestId);
                        return;
                    } else {
                        // The whole body must be one JSON object; anything else throws
                        // JSONException, and the request then reports httperror.
                        mResult = new JSONObject(jsonReply.toString());
                    }

                } else {
                    // For example, a 500 reply gives {"Status":"httperror","ErrorCode":500}.
                    mResult.put("Status", "httperror");
                    mResult.put("ErrorCode", responseCode);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                connection_error = true;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                connection_error = true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                connection_error = true;
            } catch (IOException e) {
                e.printStackTrace();
                connection_error = true;
            } catch (JSONException e) {
                e.printStackTrace();
                connection_error = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                connection_error = true;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // After a caught exception, Status httperror is added to whatever mResult holds. That
            // is usually still the empty object, so the caller gets {"Status":"httperror"} with no
            // ErrorCode.
            if (connection_error) {
                try {
                    mResult.put("Status", "httperror");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("wu", "   returning: " + mResult.toString());
            // The callback runs later on the main thread; a null callback drops the result.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null)
                        mCallback.run(mRequestId, mResult);
                }

            });
        }

        /**
         * Logs in with the stored credentials and, once logged in, repeats the original request with
         * its original args, callback and id.
         */
        private void ReloginAndInvokeLastRequest(final JSONObject args, final Callback callback,
                final int lastRequestId) {
            JSONObject loginRequest = new JSONObject();
            try {
                // Credentials come from Preferences, and login wraps this object under
                // open_session before sending it.
                loginRequest.put("login", Preferences.getLogin());
                loginRequest.put("password", Preferences.getPassword());
                loginRequest.put("type", Preferences.getUserType());
                loginRequest.put("app_id", ClientSpecificConstants.APP_ID);

                // The login callback compares against this field, so only this request's latest
                // re-login acts on its answer.
                mTryToLoginRequestId = Globals.getBackend().login(loginRequest, new Backend.Callback() {
                    @Override
                    public void run(int rid, JSONObject result) {
                        Log.d("dbg1", result.toString());
                        if (rid == mTryToLoginRequestId) {
                            // A non-null OK from the login turns cache mode off and repeats the
                            // request.
                            if (!result.isNull("OK")) {
                                Preferences.setCacheMode(false);
                                invokerRequest(args, callback, lastRequestId);
                            }
                            // if required to chooseother field of study select field of study from
                            // preferences
                            else if (!result.isNull("choose_przyn")) {
                                // The server asked for a field of study, so the stored
                                // field-of-study id is sent under choose_przyn as a new request
                                // with its own id.
                                JSONObject fieldOfStudyArgs = new JSONObject();
                                try {
                                    fieldOfStudyArgs.put("choose_przyn", Preferences.getFieldOfStudyId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Overwriting mTryToLoginRequestId makes the outer id check fail
                                // for any later login answer, and lets only this request's answer
                                // through below.
                                mTryToLoginRequestId = Globals.getBackend().invokerRequest(fieldOfStudyArgs, new Backend.Callback() {
                                    @Override
                                    public void run(int rid, JSONObject result) {

                                        Log.d("dbg2", result.toString());
                                        if (mTryToLoginRequestId == rid) {
                                            // The request is repeated only once the field of study
                                            // is chosen.
                                            if (!result.isNull("OK")) {
                                                Preferences.setCacheMode(false);
                                                invokerRequest(args, callback, lastRequestId);
                                            } else if (callback != null)
                                                callback.run(lastRequestId, result);
                                        }
                                    }
                                });
                            }
                            // A refused login ends the retry: the request gets the refusal.
                            else if (callback != null)
                                callback.run(lastRequestId, result);
                        }
                    }
                });

            } catch (JSONException e) {
                // If building the login object fails, nothing is sent and the original callback is
                // never called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses each Set-Cookie value with the shared BrowserCompatSpec against an origin built from
     * the URI's host, port, path and scheme. Headers that fail to parse are skipped silently, and
     * a null header list yields an empty list.
     */
    List<Cookie> parseCookies(URI uri, List<String> setCookie) {
        List<Cookie> cookies = new ArrayList<Cookie>();

        if (setCookie != null) {
            int port = uri.getPort();
            // A URI without an explicit port reports -1, and 80 is used then, including for https.
            if (port < 0) {
                port = 80;
            }
            // The secure flag marks the origin as https, so cookies flagged Secure are accepted
            // for it.
            boolean secure = "https".equals(uri.getScheme());
            final CookieOrigin cookieOrigin = new CookieOrigin(uri.getHost(), port, uri.getPath(), secure);
            for (String c : setCookie) {
                BasicHeader header = new BasicHeader("Set-Cookie", c);

                try {
                    cookies.addAll(cookieSpec.parse(header, cookieOrigin));
                } catch (MalformedCookieException ignore) {
                }
            }
        }

        return cookies;
    }

    /**
     * One spec instance is shared by every backend and every thread.
     */
    public static CookieSpec cookieSpec = new BrowserCompatSpec();

}
