/*
 * Runs as a started service that, on each start, asks the server for notifications newer than the
 * last stored ID and turns the reply into one system notification. onStartCommand builds the
 * request from the "lastid" preference and the user's client_id, then starts an async request
 * tagged "get_nots" with this service as its listener. processFinish receives the reply, advances
 * the stored ID, picks the activity to open from the category, and posts the notification and
 * plays the default sound. The "CYPHER_DATA" preferences hold the last ID between runs.
 */
package com.fenmetia.so;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyingDailyService extends Service implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Rebuilt on every start and run once straight away. Nothing in this class schedules it again.
     */
    Runnable runnableCode;
    Jawnie_Lib lib;
    /**
     * Replaced on each server response and run immediately on the calling thread.
     */
    public static Runnable runnable;

    public Context context = this;
    public Handler handler = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new helper on each start. The runnable reads client_id through it.
        lib = new Jawnie_Lib(getApplicationContext());

        runnableCode = new Runnable() {
            @Override
            public void run() {
                //Getting the last ID
                SharedPreferences preferences = getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                // Defaults to "0" when no ID has been stored yet.
                String lastID = preferences.getString("lastid", "0");
                String client_id = lib.get_user_dets("client_id");

                //Prepare the process
                RequestParams params = new RequestParams();
                params.put("lastid", lastID);
                params.put("client_id", client_id);

                // This service is passed as the response listener, and the "get_nots" tag comes
                // back as tag_res in processFinish.
                Jawnie_Lib.AsyncAccessServer server = new Jawnie_Lib.AsyncAccessServer(NotifyingDailyService.this,
                        params, NotifyingDailyService.this, "get_nots", false);
                server.execute();
                Log.i("BACKGROUND_CHECK", "NotifyingDailyService");
            }
        };
        // Runs synchronously on the thread that called onStartCommand.
        runnableCode.run();

        // START_STICKY lets Android recreate the service after it is killed, and that calls
        // onStartCommand again and triggers another check.
        return Service.START_STICKY;
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        Log.i("BACKGROUND_CHECK", "Response Received : " + output);

        runnable = new Runnable() {
            @Override
            public void run() {
                Log.i("RESPONSE ; ", output);
                try {
                    // Output that is not valid JSON throws JSONException, which the outer catch
                    // logs, and nothing else happens.
                    JSONObject jsonObject = new JSONObject(output);
                    String status = jsonObject.getString("status");
                    // The value is discarded, but a missing "message" key still throws and drops
                    // the whole response.
                    jsonObject.getString("message");

                    if ("get_nots".equals(tag_res)) {
                        // An error reply leaves the stored ID and the notification area unchanged.
                        if (status.equals("ERR")) {
                            //Ended
                        } else if (status.equals("SUCC")) {
                            SharedPreferences preferences = getSharedPreferences("CYPHER_DATA"
                                    , Context.MODE_PRIVATE);
                            // The current stored value is the fallback, so a reply without
                            // mobile_nots_id keeps lastid as it is. The ID is saved before any
                            // notification is built, so a later missing key still advances it.
                            preferences.edit().putString("lastid", jsonObject.optString("mobile_nots_id", preferences.getString("lastid", "0"))).commit();

                            // Trimmed first, so " 3 " counts as "3". Only an empty value or
                            // exactly "0" suppresses the notification.
                            String counts = jsonObject.getString("counts").trim();

                            if (!counts.isEmpty() && !counts.equals("0")) {
                                Intent notificationIntent = null;

                                // The category picks the target activity, and unknown values open
                                // Notifications. Product, book and order pass "product_id"; the
                                // chat categories pass "ticket_id". ORDER needs nine keys, and any
                                // missing one skips the notification.
                                String category = jsonObject.getString("category");

                                if (category.equals("PROFILE")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, ClientProfile.class);
                                } else if (category.equals("PRODUCT")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, ViewProduct.class);
                                    notificationIntent.putExtra("product_id", jsonObject.getString("external_id"));
                                } else if (category.equals("BOOK")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, ViewBook.class);
                                    notificationIntent.putExtra("product_id", jsonObject.getString("external_id"));
                                } else if (category.equals("ORDER")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, ViewOrder.class);
                                    notificationIntent.putExtra("product_id", jsonObject.getString("external_id"));
                                    notificationIntent.putExtra("looking_for", jsonObject.getString("looking_for"));
                                    notificationIntent.putExtra("quantity", jsonObject.getString("quantity"));
                                    notificationIntent.putExtra("location", jsonObject.getString("location"));
                                    notificationIntent.putExtra("price", jsonObject.getString("price"));
                                    notificationIntent.putExtra("phone", jsonObject.getString("phone"));
                                    notificationIntent.putExtra("name", jsonObject.getString("name"));
                                    notificationIntent.putExtra("photo", jsonObject.getString("photo"));
                                    notificationIntent.putExtra("time", jsonObject.getString("time"));
                                } else if (category.equals("CONSULTATION")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, TicketChat.class);
                                    notificationIntent.putExtra("ticket_id", jsonObject.getString("external_id"));
                                } else if(category.equals("CHAT")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, NewChat.class);
                                    notificationIntent.putExtra("ticket_id", jsonObject.getString("external_id"));
                                } else if(category.equals("CONSULTATION_CONSULTANT")) {
                                    notificationIntent = new Intent(NotifyingDailyService.this, ConsultantChat.class);
                                    notificationIntent.putExtra("ticket_id", jsonObject.getString("external_id"));
                                }else {
                                    notificationIntent = new Intent(NotifyingDailyService.this, Notifications.class);
                                }

                                // With request code 0 and FLAG_CANCEL_CURRENT, an earlier pending
                                // intent that matches this one is cancelled and replaced, so only
                                // the newest one opens.
                                PendingIntent contentIntent = PendingIntent.getActivity(NotifyingDailyService.this,
                                        0, notificationIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                                Notification noti = null;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    // A missing "header" or "body" throws here, before anything is
                                    // posted.
                                    noti = new Notification.Builder(NotifyingDailyService.this)
                                            .setContentTitle(jsonObject.getString("header"))
                                            .setContentText(jsonObject.getString("body"))
                                            .setSmallIcon(getNotificationIcon())
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(true)
                                            .build();
                                }

                                NotificationManager notificationManager =
                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // The fixed ID 0 means each new notification replaces the previous
                                // one rather than stacking.
                                notificationManager.notify(0, noti);

                                // The sound is separate from the notification. Any failure here is
                                // caught and printed, and the notification has already been
                                // posted.
                                try {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                    r.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }

                } catch (JSONException e) {
                    Log.i("Error Here : ", e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }

    private int getNotificationIcon() {
        // Lollipop and later get the white logo, and older versions get the full logo.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.white_logo : R.drawable.logo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        // Every destruction sends a broadcast with this fixed action. Whatever registers for it
        // decides what follows.
        Intent broadcastIntent = new Intent("uk.ac.shef.oak.ActivityRecognition.RestartSensor");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding is not supported and the service only runs when started.
        return null;
    }
}
