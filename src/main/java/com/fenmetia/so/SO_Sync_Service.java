/*
 * Uploads installation acceptance forms saved offline in the local so database, one server request
 * per row, and deletes each row once the server confirms it. onStartCommand posts the scan to the
 * main thread: it runs the table statement, reads every row and builds a request with the row's
 * fields, its id as db_id and, where a signature path is set, the signature file. processFinish
 * reads each reply and on SUCC deletes the row whose id the server sends back in db_id. The two
 * share the uploading flag, which is checked before a scan starts and cleared when replies arrive.
 */
package com.fenmetia.so;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class SO_Sync_Service extends Service implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{
    /**
     * Opened in onStartCommand and again in processFinish; both open the same so database.
     */
    SQLiteDatabase db;
    Jawnie_Lib lib;
    /**
     * Set before each row's upload and cleared when a reply reports ERR or SUCC or fails to parse;
     * a start while it is true shows a busy toast instead of scanning.
     */
    public boolean uploading = false;

    public SO_Sync_Service() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Each start runs the whole scan again; START_STICKY asks the system to restart the service if
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lib = new Jawnie_Lib(this);
        // The database read and the request building run as a task posted to the main looper,
        // after onStartCommand has already returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try{

                    db=openOrCreateDatabase("so", Context.MODE_PRIVATE, null);
                    // The statement from create_form_db runs before every scan so the table is in
                    // place before the SELECT.
                    db.execSQL(lib.create_form_db());
                    cursor = db.rawQuery("SELECT * from installation_acceptance_form", null);
                    // An empty table only shows a toast, and nothing is sent.
                    if(cursor.getCount() == 0){
                        Toast.makeText(SO_Sync_Service.this, "You have no offline records to sync", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Log.e("OPEN_TAB" , "COUNT : " + cursor.getCount());
                        // A scan already in progress blocks a new one, so rows are not sent again
                        // while their replies are pending.
                        if(!uploading) {

                            if (cursor.moveToFirst()) {
                                do {
                                    // Column 0 is taken as the row id; it is sent as db_id so the
                                    // reply can say which row to delete.
                                    int id = cursor.getInt(0);
                                    Log.e("OPEN_TAB" , "ID : " + Integer.toString(id));
                                    RequestParams params = new RequestParams();
                                    params.put("user_index", lib.get_user_dets("user_index"));
                                    params.put("customer_name", cursor.getString(cursor.getColumnIndex("customer_name")));
                                    params.put("customer_tel", cursor.getString(cursor.getColumnIndex("customer_tel")));
                                    params.put("customer_address", cursor.getString(cursor.getColumnIndex("customer_address")));
                                    params.put("city", cursor.getString(cursor.getColumnIndex("city")));
                                    params.put("customer_index_no", cursor.getString(cursor.getColumnIndex("customer_index_no")));
                                    params.put("customer_package", cursor.getString(cursor.getColumnIndex("customer_package")));
                                    params.put("device_serial_no", cursor.getString(cursor.getColumnIndex("device_serial_no")));
                                    params.put("device_model", cursor.getString(cursor.getColumnIndex("device_model")));
                                    // Several local columns go out under other server keys:
                                    // customer_speed as speed_customer_gets, lat and lon as
                                    // gps_lat and gps_lon, checklist as checklist_completed, and
                                    // acceptance_date as acceptance_installation_date.
                                    params.put("speed_customer_gets", cursor.getString(cursor.getColumnIndex("customer_speed")));
                                    params.put("device_mac", cursor.getString(cursor.getColumnIndex("device_mac")));
                                    params.put("system_type", cursor.getString(cursor.getColumnIndex("system_type")));
                                    params.put("installation_date", cursor.getString(cursor.getColumnIndex("installation_date")));
                                    params.put("sector_connected", cursor.getString(cursor.getColumnIndex("sector_connected")));
                                    params.put("gps_lat", cursor.getString(cursor.getColumnIndex("lat")));
                                    params.put("gps_lon", cursor.getString(cursor.getColumnIndex("lon")));
                                    params.put("checklist_completed", cursor.getString(cursor.getColumnIndex("checklist")));
                                    params.put("acceptance_installation_date", cursor.getString(cursor.getColumnIndex("acceptance_date")));
                                    params.put("accept_customer_name", cursor.getString(cursor.getColumnIndex("accept_customer_name")));
                                    params.put("accept_customer_date", cursor.getString(cursor.getColumnIndex("accept_customer_date")));
                                    params.put("accept_installer_name", cursor.getString(cursor.getColumnIndex("accept_installer_name")));
                                    params.put("accept_installer_date", cursor.getString(cursor.getColumnIndex("accept_installer_date")));
                                    // Signatures are first sent as their stored path text; a
                                    // non-empty path also adds the file itself under the same key
                                    // below. A null signature column throws at the equals check,
                                    // which the outer catch shows as an error toast, ending the
                                    // scan.
                                    params.put("customer_signature", cursor.getString(cursor.getColumnIndex("customer_signature")));
                                    params.put("installer_signature", cursor.getString(cursor.getColumnIndex("installer_signature")));
                                    params.put("type_of_visit", cursor.getString(cursor.getColumnIndex("type_of_visit")));
                                    params.put("db_id", id);

                                    // Signatures stored as file paths are uploaded as files
                                    if (!cursor.getString(cursor.getColumnIndex("customer_signature")).equals("")) {
                                        // A missing file throws FileNotFoundException, which is
                                        // only logged, so the row is still sent with just the path
                                        // text.
                                        try {
                                            params.put("customer_signature", new File(cursor.getString(cursor.getColumnIndex("customer_signature"))));
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (!cursor.getString(cursor.getColumnIndex("installer_signature")).equals("")) {
                                        try {
                                            params.put("installer_signature", new File(cursor.getString(cursor.getColumnIndex("installer_signature"))));
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    uploading = true;
                                    // Each row gets its own request tagged
                                    // installation_acceptance_form, and all of them are issued
                                    // within this one loop without waiting for replies.
                                    new Jawnie_Lib.AsyncAccessServer(SO_Sync_Service.this, params, SO_Sync_Service.this, "installation_acceptance_form", true).execute();
                                }
                                while (cursor.moveToNext());
                            }
                        }
                        else
                        {
                            Toast.makeText(SO_Sync_Service.this, "Sync is in progress. Try again shortly", Toast.LENGTH_SHORT).show();
                        }
                    }

                }catch (Exception ex){
                    // Any failure in the scan shows its message as a toast, and the finally block
                    // closes the cursor in every case.
                    Toast.makeText(SO_Sync_Service.this, "Error : " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }finally {
                    if (cursor != null) cursor.close();
                }
            }
        });
        return Service.START_STICKY;
    }

    /**
     * Runs once for each uploaded row's reply.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every raw reply is shown in a dialog before it is parsed.
                lib.showDiag("VERBOSE" , output);
                try
                {
                    JSONObject dets = new JSONObject(output);
                    String status = dets.getString("status");
                    String message = dets.getString("message");

                    if(tag_res.equals("installation_acceptance_form")) {
                        if (status.equals("ERR")) {
                            Log.e("OPEN_TAB" ,  message);
                            uploading = false;
                        } else if (status.equals("SUCC")) {
                            // The server must send db_id back, and the delete binds it against the
                            // id column, so a reply with db_id 7 removes the row whose id is 7.
                            String db_row_id = dets.getString("db_id");
                            try{
                                db = SO_Sync_Service.this.openOrCreateDatabase("so", Context.MODE_PRIVATE, null);
                                db.execSQL("delete from installation_acceptance_form where id = ?", new Object[]{db_row_id});
                                Log.e("OPEN_TAB" , "Deleted :  "+db_row_id);
                            }
                            catch (Exception ex){
                                // A failed delete is only logged, so that row stays in the table
                                // and is sent again on the next start.
                                Log.e("OPEN_TAB" , "Error deleting : "+ex.getMessage());
                            }

                            uploading = false;
                        }
                    }
                }
                catch (JSONException ex){
                    Log.e("OPEN_TAB" , "JSON Error : "+ex.getLocalizedMessage());
                    // A reply that is not valid JSON, or that lacks status or message, still
                    // clears the flag so later starts can scan again.
                    uploading = false;
                    ex.printStackTrace();
                }
            }
        });
    }
}
