/*
 * Shared helpers that each screen builds with its own Context: the server base address from
 * resources, the signed-in user's values in CYPHER_DATA, a guarded alert dialog, a network check,
 * a size formatter and a table schema. AsyncAccessServer is the request path the screens use. It
 * shows an optional progress dialog on the main thread and runs a blocking HTTP post on a new
 * thread to the base address plus "api/" plus the tag. It then posts the reply back to the main
 * thread, where the progress dialog is closed before the delegate is called.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

/**
 * What the screens share: the server's address, the signed-in user's details (prefs CYPHER_DATA),
 * dialogs, and AsyncAccessServer, which sends a request for a tag to the server.
 */
public class Jawnie_Lib {

    /**
     * Requests append "api/" and a tag to this value, and screens append photo paths to it
     * directly, so its form decides every URL built.
     */
    public String URLGEN;
    private final Context context;
    /**
     * Sell reads client_id from the same CYPHER_DATA file directly, so key names used here must
     * stay in step with it.
     */
    private final SharedPreferences prefs;

    public Jawnie_Lib(Context context) {
        this.context = context;
        URLGEN = context.getString(R.string.server_url);
        prefs = context.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
    }

    public void showDiag(String title, String message) {
        // A Service, or an Activity that is closing, has no window to show a dialog on.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public String get_user_dets(String key) {
        // A missing key reads as "", unlike get_user_id, whose default is "NONE".
        return prefs.getString(key, "");
    }

    public String get_user_id() {
        // "NONE" is the no-user value. ClientProfile and Sell send it to the server unchanged when
        // nobody is signed in.
        return prefs.getString("client_id", "NONE");
    }

    public void setSession(String key, String value) {
        // apply writes to disk in the background, but the next read from these prefs already sees
        // the new value.
        prefs.edit().putString(key, value).apply();
    }

    public String getSession(String key) {
        return get_user_dets(key);
    }

    public String create_form_db() {
        // IF NOT EXISTS lets this statement run on every open without failing once the table
        // exists.
        return "CREATE TABLE IF NOT EXISTS installation_acceptance_form(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, customer_name TEXT, customer_tel TEXT, " +
                "customer_address TEXT, city TEXT, customer_index_no TEXT, customer_package TEXT, " +
                "device_serial_no TEXT, device_model TEXT, customer_speed TEXT, device_mac TEXT, " +
                "system_type TEXT, installation_date TEXT, sector_connected TEXT, lat TEXT, lon TEXT, " +
                "checklist TEXT, acceptance_date TEXT, accept_customer_name TEXT, customer_signature TEXT, " +
                "accept_customer_date TEXT, installer_signature TEXT, accept_installer_date TEXT, " +
                "datetime TEXT, status TEXT, accept_installer_name TEXT, type_of_visit TEXT)";
    }

    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getStringSizeLengthFile(long size) {
        // Units step by 1024 with one decimal, and Locale.US makes the separator a dot. For
        // example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Posts the params to the server's address for the tag, on a worker thread, and hands the reply's body
     * (or an ERR reply when the request fails) to the delegate on the main thread, with the same tag object.
     */
    public static class AsyncAccessServer {

        public interface AsyncResponse {
            /**
             * The tag passed to the constructor comes back here, so one delegate can serve several
             * requests and tell the replies apart.
             */
            void processFinish(String output, String tag);
        }

        private final AsyncResponse delegate;
        private final RequestParams params;
        private final Context context;
        private final String tag;
        private final boolean showProgress;

        public AsyncAccessServer(AsyncResponse delegate, RequestParams params, Context context, String tag, boolean showProgress) {
            this.delegate = delegate;
            this.params = params;
            this.context = context;
            this.tag = tag;
            this.showProgress = showProgress;
        }

        public void execute() {
            final Handler main = new Handler(Looper.getMainLooper());
            // A one-element array lets the show Runnable store the dialog where the later reply
            // Runnable can read it. Both are posted to the main looper, and the show is posted
            // first, so the dialog exists before the dismiss check runs.
            final ProgressDialog[] progress = new ProgressDialog[1];
            if (showProgress && context instanceof Activity) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A finishing activity cannot host a dialog, so progress stays null and
                        // nothing is dismissed later.
                        if (!((Activity) context).isFinishing()) {
                            progress[0] = ProgressDialog.show(context, null, "Please wait…", true);
                        }
                    }
                });
            }
            // A fresh Jawnie_Lib is made just to read the base address. For example, the tag
            // get_client gives the base plus "api/get_client".
            final String url = new Jawnie_Lib(context).URLGEN + "api/" + tag;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String[] body = {null};
                    // SyncHttpClient blocks this worker thread until a callback has run, which is
                    // why body can be read as soon as post returns. The true flag has callbacks
                    // run on the calling thread instead of being posted to a looper.
                    new SyncHttpClient().post(url, params, new AsyncHttpResponseHandler(true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // An empty body becomes "", so the delegate always gets a string,
                            // though not necessarily valid JSON.
                            body[0] = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Failures take the same JSON shape as a server error, so callers
                            // parse one format. A status of 500 with no exception message gives
                            // "Request failed (500)".
                            String message = error != null && error.getMessage() != null ? error.getMessage() : "Request failed (" + statusCode + ")";
                            body[0] = errorReply(message);
                        }
                    });
                    // body is still null only if neither callback ran.
                    final String output = body[0] == null ? errorReply("No reply from the server") : body[0];
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress[0] != null && progress[0].isShowing()) {
                                progress[0].dismiss();
                            }
                            // The delegate runs on the main thread, so it may touch views
                            // directly.
                            delegate.processFinish(output, tag);
                        }
                    });
                }
            }).start();
        }

        private static String errorReply(String message) {
            try {
                // Produces, for example, {"status":"ERR","message":"timeout"}. The literal below
                // is used only if building the object throws.
                return new JSONObject().put("status", "ERR").put("message", message).toString();
            } catch (JSONException e) {
                return "{\"status\":\"ERR\",\"message\":\"\"}";
            }
        }
    }
}
