/*
 * onCreate sets up the header and menu fragments and a vertical RecyclerView, then starts the
 * order request. The response is parsed into order_list as one string map per order, and only
 * after that is the adapter attached to the RecyclerView. The shared static Constant.responseCode
 * decides whether the response is parsed, the user is logged out through Main.logoutUser, or a
 * server-error toast is shown.
 */
package com.solvitix.karayab.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.adapters.historyOrderAdapter;
import com.solvitix.karayab.fragments.MainHeader;
import com.solvitix.karayab.fragments.MainMenu;
import com.solvitix.karayab.services.order_GET;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's past orders, fetched in the background when the screen is created.
 */
public class History extends AppCompatActivity {

    DrawerLayout drawerLayout;
    ConstraintLayout content;
    RecyclerView his_rec;
    RecyclerView.Adapter his_adapter;
    RecyclerView.LayoutManager his_layout_manager;
    Drawable titleIcon;
    String welcomeText, serverResult;
    Button back_home_btn ;
    /**
     * This list is filled by the order callback, and each map holds the nine string fields copied
     * from one JSON item.
     */
    ArrayList<HashMap<String, String>> order_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        his_rec = findViewById(R.id.his_rec);
        back_home_btn = findViewById( R.id.back_home_btn );

        //set icon for toolbar
        titleIcon = AppCompatResources.getDrawable(History.this, R.drawable.ic_baseline_history_24);
        welcomeText = getString(R.string.menu_history);

        createHeader(drawerLayout);
        createMenu();


        // A fixed size tells RecyclerView that its own size does not depend on the adapter's
        // contents.
        his_rec.setHasFixedSize(true);
        // The third argument reverses the layout, so the first list item sits at the bottom and
        // the last order parsed appears at the top.
        his_layout_manager = new LinearLayoutManager( this, RecyclerView.VERTICAL, true);
        his_rec.setLayoutManager(his_layout_manager);
        // The adapter is created now over order_list but is not attached until the response has
        // been parsed.
        his_adapter = new historyOrderAdapter( History.this, order_list );

        // The order list is handled on the UI thread once it arrives.
        new order_GET().execute(serverResult -> {
            if (Constant.responseCode == Constant.success) {
                if (serverResult.length() != 0) {
                    try {
                        JSONObject jsonObj = new JSONObject(serverResult);
                        // The body must be an object with an items array, and each item must carry
                        // every key read below, because getString throws JSONException when a key
                        // is missing.
                        JSONArray items = jsonObj.getJSONArray("items");

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject o = items.getJSONObject(i);

                            HashMap<String, String> item = new HashMap<>();
                            item.put("id", o.getString("id"));
                            item.put("job", o.getString("job"));
                            item.put("date", o.getString("date"));
                            item.put("required_date", o.getString("required_date"));
                            item.put("required_time", o.getString("required_time"));
                            item.put("job_icon", o.getString("job_icon"));
                            item.put("address", o.getString("address"));
                            item.put("description", o.getString("description"));
                            item.put("situation", o.getString("situation"));
                            order_list.add(item);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    his_rec.setAdapter(his_adapter);
                } else {
                    Constant.showToast(History.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } else if (Constant.responseCode == Constant.unAuthorised) {
                // An unauthorised status goes straight to Main.logoutUser, and unlike AddCredit
                // this screen does not call finish() first.
                Main.logoutUser(History.this);
            } else {
                Constant.showToast(History.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
        });

        back_home_btn.setOnClickListener(view -> {
            // finish() keeps History off the back stack once Main is opened.
            startActivity(new Intent(History.this, Main.class));
            finish();
        });
    }

    public void createMenu() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MainMenu menu = new MainMenu(Constant.menuHistory);
        // replace() swaps out any fragment already in the container, and commit() schedules the
        // change rather than running it now.
        transaction.replace(R.id.menu_fragment, menu);
        transaction.commit();
    }

    public void createHeader(DrawerLayout drawerLayout) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MainHeader mainHeader = new MainHeader(drawerLayout, welcomeText, titleIcon);
        transaction.replace(R.id.header_fragment, mainHeader);
        transaction.commit();
    }
}
