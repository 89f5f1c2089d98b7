/*
 * Lets the user set the place for an order whose job, date and time arrive as extras from
 * SelectTime. The map centre is the chosen point: each camera stop runs getAddress, which
 * reverse-geocodes that point and sets formatted_address and the addressGet flag that the Next
 * button checks before posting the order with order_POST. Location updates run from
 * onStart/onResume until onPause, and the first fix moves the camera to the user once. On back
 * navigation the extras are handed back to SelectTime so that screen can restore the earlier
 * choices.
 */
package com.solvitix.karayab.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.fragments.MainHeader;
import com.solvitix.karayab.fragments.MainMenu;
import com.solvitix.karayab.services.order_POST;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;

public class SelectPlace extends AppCompatActivity {
    DrawerLayout drawerLayout;
    RelativeLayout content;
    Button back_btn, next_level_btn;
    TextView address_tv;
    MapView map;
    EditText no_et, unit_et, desc_et;

    /**
     * Time slot number and date text (year/month/day with a one-based month) received from
     * SelectTime; both go into the order and are handed back unchanged on back navigation.
     */
    int selected_time;
    /**
     * formatted_address holds the last address from getAddress and is reset to empty on a failed
     * lookup; resultCode keeps that lookup's HTTP status as text.
     */
    String selected_date, formatted_address, welcomeText, resultCode;
    String job_id, job_title, job_icon, job_desc, serverResult;

    /**
     * firstTimeGet stays true until a non-null fix has moved the camera; addressGet is true only
     * after a lookup gave an address, and it gates the Next button.
     */
    boolean firstTimeGet, addressGet;

    private FusedLocationProviderClient fusedLocationClient;


    private Location userLocation;
    private String lastUpdateTime;

    private static final String TAG = SelectPlace.class.getName();
    /**
     * Boxed flag that is null until initLocation sets it; onResume unboxes it, so initLocation
     * must run in onCreate before the first onResume.
     */
    private Boolean mRequestingLocationUpdates;

    /**
     * Updates are asked for every second, and the fastest rate equals that interval, so they
     * should not arrive more often than once per second.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS ;

    private LocationCallback locationCallback;

    private LocationRequest locationRequest;

    private LocationSettingsRequest locationSettingsRequest;
    private SettingsClient settingsClient;

    /**
     * Request code for the location-settings dialog; onActivityResult acts only on results
     * carrying it.
     */
    final int REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_place);

        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        back_btn = findViewById(R.id.back_btn);
        next_level_btn = findViewById(R.id.next_level_btn);
        address_tv = findViewById(R.id.address_tv);
        map = findViewById(R.id.map);
        no_et = findViewById(R.id.no_et);
        unit_et = findViewById(R.id.unit_et);
        desc_et = findViewById(R.id.desc_et);

        // Missing extras leave the strings null and selected_time 0; job_id must hold integer
        // text, because the Next button parses it.
        Intent intent = getIntent();
        try{
            job_id = intent.getStringExtra("job_id");
            job_title = intent.getStringExtra("job_title");
            job_icon = intent.getStringExtra("job_icon");
            selected_date = intent.getStringExtra("selected_date");
            job_desc = intent.getStringExtra("job_desc");
            selected_time = intent.getIntExtra("selected_time", 0);



        }catch(Exception e){
            e.printStackTrace();
        }

        welcomeText = job_title;

        // The header reads welcomeText and job_icon, so it is built only after the extras have
        // been read.
        createHeader(drawerLayout);
        createMenu();

        // Set before initLocation so that the first fix the callback receives moves the camera to
        // the user.
        firstTimeGet = true;
        initLocation();

        next_level_btn.setOnClickListener(v -> {
            String no, unit, desc;
            double lat, lng;
            int job_id_int;

            no = no_et.getText().toString().trim();
            unit = unit_et.getText().toString().trim();
            desc = desc_et.getText().toString().trim();

            // The order point is the map centre at the moment of the tap, not the device location.
            lat = map.getCameraTargetPosition().getLatitude();
            lng = map.getCameraTargetPosition().getLongitude();

            job_id_int = Integer.parseInt(job_id);

            // With formatted_address "A St", no "12" and unit "3", the result is "A St", the
            // number label, "12", the unit label and "3", joined by single spaces.
            String new_address = formatted_address + " " + getString(R.string.address_no) +  " " + no + " " + getString(R.string.address_unit) + " " + unit;


            // Checks run in the order address, number, unit, and only the first failing one shows
            // its notice; an empty description is allowed.
            if(addressGet){
                if(no.length() != 0){
                    if(!(unit.length() == 0)){
                        // The answer is handled on the UI thread once the POST completes; the
                        // result is read from the shared Constant.responseCode rather than from
                        // serverResult.
                        new order_POST(job_id_int, selected_date, selected_time, new_address, desc, lat, lng, job_desc).execute(serverResult -> {
                            // Codes other than created, bad request and unauthorised leave the
                            // screen open with no message.
                            if(Constant.responseCode == Constant.created){
                                Constant.showToast(SelectPlace.this, getString(R.string.order_posted), Toast.LENGTH_SHORT);
                                finish();
                            }else if(Constant.responseCode == Constant.badRequest){
                                Constant.showToast(SelectPlace.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                            }else if(Constant.responseCode == Constant.unAuthorised){
                                finish();
                                Main.logoutUser(SelectPlace.this);
                            }
                        });
                    }else{
                        Constant.showToast(SelectPlace.this, getString(R.string.unit_notice), Toast.LENGTH_SHORT);
                    }
                }else{
                    Constant.showToast(SelectPlace.this, getString(R.string.no_notice), Toast.LENGTH_SHORT);
                }
            }else{
                Constant.showToast(SelectPlace.this, getString(R.string.address_notice_get), Toast.LENGTH_LONG);

            }
        });

        // Every camera stop starts a new lookup for the new centre; until it ends, addressGet and
        // formatted_address still hold the previous result.
        map.setOnCameraMoveFinishedListener(position -> {
            new getAddress().execute();
        });

        map.setOnCameraMoveStartListener(position -> {
            new getAddress().cancel(true);
        });

        // Sends the job, date, time and description back with isBack set so SelectTime restores
        // them; that screen finds its slot button by the id name time followed by selected_time.
        back_btn.setOnClickListener(v -> {
            Intent in = new Intent(SelectPlace.this, SelectTime.class);
            in.putExtra("isBack", true);
            in.putExtra("job_id", job_id);
            in.putExtra("job_title", job_title);
            in.putExtra("job_icon", job_icon);
            in.putExtra("selected_time", selected_time);
            in.putExtra("selected_date", selected_date);
            in.putExtra("job_desc", job_desc);
            startActivity(in);
            finish();
        });
    }

    /**
     * The system back key takes the same path as the back button instead of only closing this
     * screen.
     */
    @Override
    public void onBackPressed(){
        Intent in = new Intent(SelectPlace.this, SelectTime.class);
        in.putExtra("isBack", true);
        in.putExtra("job_id", job_id);
        in.putExtra("job_title", job_title);
        in.putExtra("job_icon", job_icon);
        in.putExtra("selected_time", selected_time);
        in.putExtra("selected_date", selected_date);
        in.putExtra("job_desc", job_desc);
        startActivity(in);
        finish();

    }

    /**
     * Both fragments are placed into fixed containers of this layout, with Constant.menuHome
     * passed to the menu.
     */
    public void createMenu() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.menu_fragment, new MainMenu(Constant.menuHome));
        fragmentTransaction.commit();
    }

    public void createHeader(DrawerLayout drawerLayout) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.header_fragment, new MainHeader(drawerLayout, welcomeText, job_icon, true));
        fragmentTransaction.commit();
    }

    /**
     * Reverse-geocodes the current map centre off the UI thread and shows the result in
     * address_tv; onPostExecute parses the returned text as JSON, so any non-JSON text stands for
     * a failed lookup.
     */
    public class getAddress extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The coordinates are read from the map when the task runs, so they belong to the
                // centre at that moment.
                URL url = new URL(Constant.mapUrl+"v2/reverse?lat="+map.getCameraTargetPosition().getLatitude()+"&lng="+map.getCameraTargetPosition().getLongitude());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 15 seconds; a timeout ends in the
                // exception branch.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Api-Key", "YOUR_NESHAN_API_KEY");
                connection.setUseCaches(false);
                connection.connect();


                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    // Only the first line of the response body is kept.
                    String line = br.readLine();
                    if (line != null) {
                        sb.append(line);
                    }
                    br.close();
                    resultCode = String.valueOf(responseCode);

                    return sb.toString();

                }
                else if(responseCode == HttpURLConnection.HTTP_NO_CONTENT){
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = br.readLine();
                    if (line != null) {
                        sb.append(line);
                    }
                    br.close();
                    resultCode = String.valueOf(responseCode);

                    // A 204 reply returns text that is not a JSON object, so parsing fails and
                    // no address is kept.
                    return "\"list\":\"n\"";
                }
                else {
                    resultCode = String.valueOf(responseCode);
                    // Error and exception strings are not JSON either; onPostExecute then shows
                    // an empty address.
                    return "false : "+responseCode;
                }
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null){
                try{
                    JSONObject Jobject = new JSONObject(result);

                    // The loop repeats the same lookup once per key; one pass would give the same
                    // result. An object without formatted_address throws, and no address is kept.
                    for(int i = 0; i< Jobject.length(); i++) {
                        formatted_address = Jobject.getString("formatted_address");
                        addressGet = true;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    // The old address belongs to another point: Next waits for a new one.
                    formatted_address = "";
                    addressGet = false;
                }

                // After a failed lookup the label is shown followed by an empty address.
                address_tv.setText(getString(R.string.address_label) + " " + formatted_address);

            }
        }
    }

    /**
     * sets up the location clients, the location callback and the location request
     */

    private void initLocation(){
        // Called once from onCreate; it only prepares these objects, and updates begin later in
        // startLocationUpdates.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);


        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Each result replaces userLocation with its newest fix; fixes after the first
                // camera move only update the stored location and time.
                userLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                if(firstTimeGet){
                    onLocationChange();
                }
            }
        };

        // Cleared here so onResume starts no updates before the permission check in onStart has
        // granted them.
        mRequestingLocationUpdates = false;

        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings check built here asks whether the device settings allow this high-accuracy
        // request.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

    }

    /**
     * moves the map camera to the user location the first time one is received
     */


    private void onLocationChange() {
        if (userLocation != null) {
            // firstTimeGet is cleared only after a non-null fix, so a null location leaves the
            // next result to try again.
            map.moveCamera(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 1);

            firstTimeGet = false;
        }
    }


    /**
     * requests the location permission and starts location updates once it is granted
     */

    public void startReceivingLocationUpdates(){
        // Called from every onStart; Dexter shows the system prompt only when ACCESS_FINE_LOCATION
        // is not yet granted, and reports the outcome to this listener.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        // Runs on every onStart; onResume starts the updates again only once this
                        // has set the flag.
                        mRequestingLocationUpdates = true;

                        startLocationUpdates();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of permission
                        if (response.isPermanentlyDenied()) {

                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                   PermissionToken token) {
                        // Continuing without showing a rationale lets the system prompt appear at
                        // once.
                        token.continuePermissionRequest();
                    }
                }).check();
    }


    /**
     * open setting for getting permission
     */

    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app details page is chosen by the literal package name written here.
        Uri uri = Uri.fromParts("package", "com.solvitix.karayab", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void stopLocationUpdates() {
        // Called from onPause; the complete listener is empty, so the outcome of the removal is
        // not checked.
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, task -> {
                });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // After a pause, updates restart only if a permission grant set the flag and no cancelled
        // settings dialog cleared it since.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed on each pause, so they stop while the screen is not in front.
        stopLocationUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startReceivingLocationUpdates();

    }


    /**
     * Checks the device settings first and requests updates only if they allow the request; both
     * the permission grant and onResume call it, so it can run twice in a row.
     */
    private void startLocationUpdates() {
        settingsClient
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    Log.i(TAG, "All location settings are satisfied.");


                    // Looper.myLooper() is the looper of the thread running this listener, the
                    // main thread here, so the callback runs on the UI thread.
                    fusedLocationClient.requestLocationUpdates(locationRequest,
                            locationCallback, Looper.myLooper());

                })
                .addOnFailureListener(this, e -> {
                    // Failures are cast to ApiException; status codes other than the two handled
                    // below are ignored.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                    "location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // The user's answer to this dialog comes back to onActivityResult
                                // with REQUEST_CODE.
                                rae.startResolutionForResult(SelectPlace.this, REQUEST_CODE);
                            } catch (IntentSender.SendIntentException sie) {
                                Log.i(TAG, "PendingIntent unable to execute request.");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            String errorMessage = "Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.";
                            Log.e(TAG, errorMessage);
                            Toast.makeText(SelectPlace.this, errorMessage ,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    Log.e(TAG, "User agreed to make required location settings changes.");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.e(TAG, "User chose not to make required location settings changes.");
                    // Only clears the flag, so onResume does not ask again; updates already
                    // requested are not stopped here.
                    mRequestingLocationUpdates = false;
                    break;
            }
        }
    }
}
