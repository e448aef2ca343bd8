/*
 * Shows a list of community members fetched from the server, with pull-to-refresh and a search
 * box. onCreateView reads the stored client id and starts a get_users request. While that request
 * is out, it fills the list from the JSON array cached in the CYPHER_DATA preferences under
 * community_cache. processFinish handles each reply: it stops the refresh spinner, stores the
 * fresh clients array as the new cache and rebuilds the adapter. Tapping a row opens ClientProfile
 * for that row's client id, or sends a user with no stored login to DonorLogin.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server replies reach this fragment through processFinish, as the AsyncResponse callback that
 * each Jawnie_Lib.AsyncAccessServer request is given.
 */
public class CommunityFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    View ro;
    /**
     * lat and lon start null. They become empty strings when neither location permission is
     * granted, or the last known coordinates once the asynchronous location lookup succeeds.
     */
    String no_of_trees,species,mode,school,lat,lon,user_id,search_term;
    Jawnie_Lib lib;
    EditText txtNoOfTrees,txtSpecies,txtStartDate,txtEndDate,txtSearch;
    String start_date,end_date;
    ListView lstCommunity;
    GridView grdMyProducts;
    CalendarView calStartDate,calEndDate;
    Spinner spinSchool;
    Button btnAddProject,btnSearch;
    ArrayList<String> school_ids;
    /**
     * Replaced by a new CommunityAdapter each time a list is built, from the cache or from a
     * successful reply.
     */
    CommunityAdapter adapter;
    SwipeRefreshLayout swipeContainer;
    SearchView txtSearchCommunity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to the container.
        ro=inflater.inflate(R.layout.content_community,container,false);
        // "NONE" is the fallback when no client id has been stored; it is then sent as-is as the
        // client_id in get_users.
        SharedPreferences spref=getActivity().getSharedPreferences("CYPHER_DATA",getActivity().MODE_PRIVATE);
        SharedPreferences.Editor edt=spref.edit();
        user_id=spref.getString("client_id","NONE");

        txtSearchCommunity=ro.findViewById(R.id.txtSearchCommunity);
        txtSearchCommunity.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search shows the spinner and sends only search_term, with no client_id. Its
                // reply comes back tagged get_users, so the results replace both the list and the
                // community_cache.
                swipeContainer.setRefreshing(true);
                RequestParams arg=new RequestParams();
                arg.put("search_term",query);
                new Jawnie_Lib.AsyncAccessServer(CommunityFragment.this,arg,getActivity(),"get_users",false).execute();
                // Returning false leaves the query to the SearchView's default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing sends nothing; only a submitted query starts a request.
                return false;
            }
        });

        lstCommunity=ro.findViewById(R.id.lstCommunity);
        swipeContainer=ro.findViewById(R.id.swiperefresh);
        lstCommunity.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only while the list is scrolled to the very top
                if (lstCommunity.getChildAt(0) != null) {
                    // getTop catches a first row that is only partly scrolled away. If it sits 10
                    // pixels above the list's top edge, getTop is -10 and pull-to-refresh stays
                    // disabled.
                    swipeContainer.setEnabled(lstCommunity.getFirstVisiblePosition() == 0 && lstCommunity.getChildAt(0).getTop() == 0);
                }
            }

        });

        lib=new Jawnie_Lib(getActivity());
        fusedLocationClient= LocationServices.getFusedLocationProviderClient(getActivity());
        // The toast and empty coordinates apply only when both fine and coarse permission are
        // missing. If either one is granted, the last location is requested.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(),"Allow location permission for this app for better services",Toast.LENGTH_SHORT).show();
            lat="";
            lon="";
        }
        else {
            // The result arrives later, on a listener tied to the activity. A null location, when
            // no fix is known, leaves lat and lon at their earlier values.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                lat=String.valueOf(location.getLatitude());
                                lon=String.valueOf(location.getLongitude());
                            }
                        }
                    });
        }

        // This must run after swipeContainer is assigned, because get_users calls setRefreshing
        // on it. The request is already in flight while the cached list below is shown, and the
        // response replaces that list.
        get_users();
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // get_users touches the refresh view, so it runs on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run(){
                        get_users();
                    }
                });

            }
        });

        SharedPreferences communitysp=getActivity().getSharedPreferences("CYPHER_DATA",getActivity().MODE_PRIVATE);
        // "NONE" marks that no list has been cached yet, so nothing is drawn until the server
        // replies.
        String j=communitysp.getString("community_cache","NONE");
        if(!j.equals("NONE")){
            try{
                // These are parallel lists with one entry per JSON element, so index i in each
                // describes list row i. Several names do not match the keys they hold; for
                // example, stock is filled from photo.
                final ArrayList<String> client_name = new ArrayList<>();
                final ArrayList<String> client_ids = new ArrayList<>();
                final ArrayList<String> stock = new ArrayList<>();
                final ArrayList<String> product_name = new ArrayList<>();
                final ArrayList<String> product_location = new ArrayList<>();
                final ArrayList<String> product_picture = new ArrayList<>();
                final ArrayList<String> product_lon = new ArrayList<>();
                final ArrayList<String> product_lat = new ArrayList<>();
                final ArrayList<String> product_category = new ArrayList<>();
                final ArrayList<String> product_price = new ArrayList<>();
                JSONArray products = new JSONArray(j);
                for (int i =0;i<products.length();i++){
                    JSONObject product_data=products.getJSONObject(i);
                    // getString throws if any row lacks one of these keys. That ends the loop, the
                    // empty catch below swallows the error, and the list stays blank until the
                    // reply arrives.
                    client_name.add(product_data.getString("full_name"));
                    client_ids.add(product_data.getString("clients_id"));
                    stock.add(product_data.getString("photo"));
                    product_name.add(product_data.getString("farmer"));
                    product_location.add(product_data.getString("county"));
                    product_picture.add(product_data.getString("timestamp"));
                    product_lon.add(product_data.getString("lon"));
                    product_lat.add(product_data.getString("lat"));
                    product_category.add(product_data.getString("gender"));
                    product_price.add(product_data.getString("verified"));
                }

                // CommunityAdapter takes its lists by position, in an order unlike the declaration
                // order above. This call and the one in processFinish must keep the same order.
                adapter = new CommunityAdapter(getActivity(),client_name , product_name, product_location,product_lon,stock,client_ids,product_lat,product_picture,product_price);
                lstCommunity.setAdapter(adapter);
                lstCommunity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Login is checked first, as for rows built from a fresh response.
                        if(lib.get_user_id().equals("NONE")){
                            Toast.makeText(getActivity(),"You need to login to proceed.",Toast.LENGTH_SHORT).show();
                            // The return keeps a logged-out user from reaching the profile screen
                            // as well.
                            startActivity(new Intent(getActivity(),DonorLogin.class));
                            return;
                        }
                        Intent editProduct=new Intent(getActivity(),ClientProfile.class);
                        // The listener captures this client_ids list. The clicked position indexes
                        // it directly, which relies on the adapter showing rows in JSON order.
                        editProduct.putExtra("client_id",client_ids.get(position));
                        editProduct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(editProduct);
                    }
                });
            }
            catch (Exception e){
            }
        }

        return ro;
    }
    /**
     * Shows the refresh spinner and asks the server for users, sending the stored client id (or
     * "NONE"). The reply reaches processFinish under the tag get_users.
     */
    private void get_users() {
        swipeContainer.setRefreshing(true);
        RequestParams arg=new RequestParams();
        arg.put("client_id",user_id);
        new Jawnie_Lib.AsyncAccessServer(CommunityFragment.this,arg,getActivity(),"get_users",false).execute();
    }

    private void clear_controls() {
        txtNoOfTrees.setText("");
        txtSpecies.setText("");
        txtEndDate.setText("");
        txtStartDate.setText("");
        spinSchool.setSelection(0);
    }

    /**
     * Receives the raw reply text and the tag the request was given. Any reply, including a failed
     * or malformed one, stops the spinner before parsing; the parsing and list work are posted to
     * the main looper.
     */
    @Override
    public void processFinish(String output, String tag_res) {
        swipeContainer.setRefreshing(false);
        Handler handler=new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
        public void run(){
            try {
                // Every reply must be a JSON object with status and message. If either is missing,
                // a JSONException is thrown and the diagnostic dialog below is shown.
                JSONObject output_data=new JSONObject(output);
                String status=output_data.getString("status");
                String message=output_data.getString("message");
                // Only get_users replies are acted on; other tags are parsed and then ignored.
                if(tag_res=="get_users"){
                    if(status.equals("ERR")){
                        // On ERR, the server's message is shown in a dialog and the current list
                        // stays as it is.
                        lib.showDiag("School Addition Failed",message);
                    }
                    else if(status.equals("SUCC")){
                        try{
                            SharedPreferences spref=getActivity().getSharedPreferences("CYPHER_DATA",getActivity().MODE_PRIVATE);
                            SharedPreferences.Editor edt=spref.edit();
                            // The raw clients array text is stored and committed synchronously
                            // before the list is rebuilt, so the next onCreateView can draw this
                            // same list at once. If the fragment has lost its activity, the
                            // exception is caught and caching is skipped.
                            edt.putString("community_cache",output_data.getString("clients"));
                            edt.commit();
                        }
                        catch (Exception e){
                            //Nothing to do here
                        }
                        final ArrayList<String> client_name = new ArrayList<>();
                        final ArrayList<String> client_ids = new ArrayList<>();
                        final ArrayList<String> stock = new ArrayList<>();
                        final ArrayList<String> product_name = new ArrayList<>();
                        final ArrayList<String> product_location = new ArrayList<>();
                        final ArrayList<String> product_picture = new ArrayList<>();
                        final ArrayList<String> product_lon = new ArrayList<>();
                        final ArrayList<String> product_lat = new ArrayList<>();
                        final ArrayList<String> product_category = new ArrayList<>();
                        final ArrayList<String> product_price = new ArrayList<>();
                        // This parse matches the cached path, but here a missing key lands in the
                        // JSONException handler and shows a dialog, instead of failing silently.
                        JSONArray products = output_data.getJSONArray("clients");
                        for (int i =0;i<products.length();i++){
                            JSONObject product_data=products.getJSONObject(i);
                            client_name.add(product_data.getString("full_name"));
                            client_ids.add(product_data.getString("clients_id"));
                            stock.add(product_data.getString("photo"));
                            product_name.add(product_data.getString("farmer"));
                            product_location.add(product_data.getString("county"));
                            product_picture.add(product_data.getString("timestamp"));
                            product_lon.add(product_data.getString("lon"));
                            product_lat.add(product_data.getString("lat"));
                            product_category.add(product_data.getString("gender"));
                            product_price.add(product_data.getString("verified"));
                        }

                        // Same positional argument order as the cached build in onCreateView.
                        adapter = new CommunityAdapter(getActivity(),client_name , product_name, product_location,product_lon,stock,client_ids,product_lat,product_picture,product_price);
                        lstCommunity.setAdapter(adapter);
                        // A new listener is set each time, so clicks index the client_ids list
                        // from this reply.
                        lstCommunity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The login check comes before the profile is opened, the same as
                                // for cached rows.
                                if(lib.get_user_id().equals("NONE")){
                                    Intent c=new Intent(getActivity(),DonorLogin.class);
                                    Toast.makeText(getActivity(),"You need to login to proceed.",Toast.LENGTH_SHORT).show();
                                    startActivity(c);
                                }
                                else{
                                    Intent editProduct=new Intent(getActivity(),ClientProfile.class);
                                    editProduct.putExtra("client_id",client_ids.get(position));
                                    editProduct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(editProduct);
                                }

                            }
                        });

                    }

                }

            } catch (JSONException e) {
                // Shows the parser's message so a malformed reply is visible to the user.
                lib.showDiag("Json Error ll: ",e.getMessage().toString());
                e.printStackTrace();
            }
        }});
    }
    /**
     * A request code and the coarse and fine location permission pair, kept together for a
     * location permission request.
     */
    int PERMISSION_ALL=1;
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * mode chooses which text box, start or end date, receives the day, month and year fields
     * joined with slashes.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
            if (mode == "start_date") {txtStartDate.setText(day + "/" + month+ "/" + year);}
            if (mode == "end_date") {txtEndDate.setText(day + "/" + month+ "/" + year);}
        }


    };

    private TextView dateView;
    private Calendar calendar;
    private int year, month, day;
    private DatePicker datePicker;
    /**
     * Assigned in onCreateView before the permission check and the getLastLocation call that use
     * it.
     */
    private FusedLocationProviderClient fusedLocationClient;

}
