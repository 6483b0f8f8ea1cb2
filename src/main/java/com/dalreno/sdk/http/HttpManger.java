/*
 * Runs HTTP POST requests on background threads and hands each outcome back through a Handler.
 * Each request thread posts a Message whose what is 1 for success or 2 for failure, and whose obj
 * is an array with the callback first and the body second. handleMessage then calls onSuccess or
 * onFailure on the Handler's thread. init must run first, because it builds the shared parameters
 * that every new client reads.
 */
package com.dalreno.sdk.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.dalreno.sdk.utils.OtherUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

@SuppressLint("HandlerLeak")
public class HttpManger {
    private static HttpManger instance = null;
    /**
     * Shared by every client built in getDefaultHttpClient; stays null until init is called.
     */
    private HttpParams params = null;

    public void init() {
        params = new BasicHttpParams();
        // Waits 1000 ms for a pooled connection, 5000 ms to connect and 5000 ms between reads on
        // the socket.
        ConnManagerParams.setTimeout(params, 1000);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // This only sets the default protocol charset; both post methods supply their own entity,
        // and the form one encodes as UTF-8.
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
    }

    public static HttpManger getInstance() {
        // Double-checked locking: the unlocked test skips the lock after creation, and the second
        // test stops two racing threads from each building an instance.
        if (instance == null) {
            synchronized (HttpManger.class) {
                if (instance == null) {
                    instance = new HttpManger();
                }
            }
        }
        return instance;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * callbacks run on whichever thread first called getInstance.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The first slot is always the callback; the second is present only for success
            // messages.
            Object[] objs = (Object[]) msg.obj;
            HttpCallBackInterface callBack;
            callBack = (HttpCallBackInterface) objs[0];
            switch (msg.what) {
                case 1:
                    // A body that failed to read (null) is sent as a failure, never here.
                    isNullCallBack(callBack, true, String.valueOf(objs[1]));
                    break;
                case 2:
                    // A failure carries no error detail; onFailure always receives an empty
                    // string.
                    isNullCallBack(callBack, false, "");
                    break;
            }
        }; // handleMessage(Message msg)
    }; //Handler handler = new Handler()

    public void post(final String url, final HttpCallBackInterface callBack, final String... parameter) {
        new Thread() {
            public void run() {
                HttpPost post;
                HttpResponse response;
                try {
                    post = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    if (parameter != null && parameter.length > 0) {
                        // parameters come as alternating name/value entries
                        for (int i = 0, len = parameter.length; i < len; i++) {
                            // The pre-increment consumes the value, so ("a","1","b","2") yields
                            // a=1 and b=2; an odd count reads past the end, which throws and is
                            // reported as a failure below.
                            params.add(new BasicNameValuePair(parameter[i], parameter[++i]));
                        }
                    }
                    HttpEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
                    post.setEntity(formEntity);
                    response = getDefaultHttpClient().execute(post);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        InputStream is = response.getEntity().getContent();
                        String result = inStream2String(is);
                        sendObjes(handler, result != null ? 1 : 2, callBack, result);
                    } else {
                        sendObjes(handler, 2, callBack);
                    }
                } catch (Throwable e) {
                    // Catches every Throwable, including network errors and timeouts, so the
                    // caller always gets exactly one callback.
                    sendObjes(handler, 2, callBack);
                    OtherUtils.showErrorMessage(e);
                }
            }; // run()
        }.start();
    }

    public void post(final String url, final HttpCallBackInterface callBack, final HttpEntity formEntity) {
        new Thread() {
            public void run() {
                HttpPost post;
                HttpResponse response;
                String result;
                try {
                    post = new HttpPost(url);
                    // The same request object and entity are sent on both attempts.
                    post.setEntity(formEntity);
                    // up to two attempts, one second apart
                    for (int i = 0; i < 2; i++) {
                        response = getDefaultHttpClient().execute(post);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            InputStream is = response.getEntity().getContent();
                            result = inStream2String(is);
                            sendObjes(handler, result != null ? 1 : 2, callBack, result);
                            return;
                        } else {
                            // A non-200 body is read and discarded before the one-second sleep;
                            // sleep here is Thread.sleep because this is a Thread subclass.
                            InputStream is = response.getEntity().getContent();
                            result = inStream2String(is);
                            sleep(1000);
                        }
                    }
                    // Reached only when both attempts returned non-200, e.g. 500 then 503; a 500
                    // followed by a 200 succeeds after about a second.
                    sendObjes(handler, 2, callBack);
                } catch (Throwable e) {
                    sendObjes(handler, 2, callBack);
                    OtherUtils.showErrorMessage(e);
                }
            }; // run()
        }.start();
    }

    public HttpClient getDefaultHttpClient() {
        // Builds a new client for every call, sharing only the parameters set in init.
        return new DefaultHttpClient(params);
    }

    public String inStream2String(InputStream is) throws Exception {
        ByteArrayOutputStream out = null;
        String result = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decodes with the platform default charset, whatever charset the response declared.
            result = new String(out.toByteArray());
        } catch (Throwable e) {
            // A read error is swallowed and null is returned, which callers turn into a failure
            // message.
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return result;
    }

    private void isNullCallBack(HttpCallBackInterface callBack,
                                boolean isSuccess, String result) {
        // A null callback is allowed; the result is then dropped.
        if (callBack != null) {
            if (isSuccess) {
                callBack.onSuccess(result);
            } else {
                callBack.onFailure(result);
            }
        }
    }

    public static void sendObjes(Handler handler, int what, Object... objs) {
        // Reuses a pooled Message; the variable arguments arrive as a single Object array that
        // handleMessage unpacks.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = objs;
        handler.sendMessage(msg);
    }
}
