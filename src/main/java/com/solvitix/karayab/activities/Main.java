/*
 * Builds the home screen from three independent requests started in onCreate: the wallet reply
 * sets the balance text, the orders reply fills a horizontal order list, and the categories reply
 * fills both the category row and a three-column job grid. The category parse flattens every
 * category's jobs into one job_list, which the search box filters through jobAdapter. The static
 * activity and localData fields let logoutUser end the task from any context. The orders loader
 * calls it on an unauthorised reply. Only the categories callback closes the loading dialog.
 */
package com.solvitix.karayab.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.adapters.categoryAdapter;
import com.solvitix.karayab.adapters.jobAdapter;
import com.solvitix.karayab.adapters.mainOrderAdapter;
import com.solvitix.karayab.fragments.MainMenu;
import com.solvitix.karayab.progressLoading;
import com.solvitix.karayab.services.category_GET;
import com.solvitix.karayab.services.order_GET;
import com.solvitix.karayab.services.user_me_GET;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: loads wallet, orders and categories in the background from onCreate, and wires up
 * search and navigation.
 */
public class Main extends AppCompatActivity {
    /**
     * Assigned in onCreate and used by logoutUser to finish the task. logoutUser therefore needs a
     * Main to have been created first.
     */
    public static Activity activity;
    public static RecyclerView job_rec;
    TextView amount_textView;
    ImageView menu_icon;
    ConstraintLayout content;
    EditText search_job;
    LinearLayout credit_lay;
    DrawerLayout drawerLayout;
    RecyclerView cat_rec;
    RecyclerView order_rec;
    RecyclerView.LayoutManager cat_layout_manager;
    RecyclerView.LayoutManager order_layout_manager;
    GridLayoutManager job_layout_manager;
    RecyclerView.Adapter cat_adapter;
    jobAdapter job_adapter;
    RecyclerView.Adapter order_adapter;
    String serverResult;
    /**
     * Static so that logoutUser can clear it without an instance. It is assigned in onCreate.
     */
    static SharedPreferences localData;
    /**
     * Each map holds one item's fields as strings, keyed by their JSON names. The adapters are
     * built around these lists before the requests fill them.
     */
    ArrayList<HashMap<String, String>> category_list = new ArrayList<>();
    ArrayList<HashMap<String, String>> job_list = new ArrayList<>();
    ArrayList<HashMap<String, String>> order_list = new ArrayList<>();
    /**
     * Stays 0 if the reply has no wallet_amount, so 0 is shown in that case.
     */
    int wallet_amount;

    @SuppressLint({"MissingInflatedId", "NotifyDataSetChanged"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        activity = Main.this;
        localData = getSharedPreferences("kara_y_Settings", Context.MODE_PRIVATE);
        credit_lay = findViewById(R.id.credit_lay);
        amount_textView = findViewById(R.id.amount_textView);
        menu_icon = findViewById(R.id.menu_icon);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        search_job = findViewById(R.id.search_job);
        cat_rec = findViewById(R.id.cat_rec);
        job_rec = findViewById(R.id.job_rec);
        order_rec = findViewById(R.id.order_rec);
        // Places a MainMenu built with Constant.menuHome into menu_fragment.
        createMenu();
        // The wallet and order calls start before the loading dialog below is shown, and are
        // answered in that order, before the categories.
        getWalletValue(Main.this);
        getOrders();
        search_job.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_search_24, 0, 0, 0);
        cat_rec.setHasFixedSize(true);
        job_rec.setHasFixedSize(true);
        order_rec.setHasFixedSize(true);
        // reverseLayout is true, so both horizontal lists start from the opposite end of the
        // normal reading direction.
        cat_layout_manager = new LinearLayoutManager(Main.this, LinearLayoutManager.HORIZONTAL, true);
        order_layout_manager = new LinearLayoutManager(Main.this, LinearLayoutManager.HORIZONTAL, true);
        // Three columns, so nine jobs fill three rows.
        job_layout_manager = new GridLayoutManager(Main.this, 3);
        cat_rec.setLayoutManager(cat_layout_manager);
        job_rec.setLayoutManager(job_layout_manager);
        order_rec.setLayoutManager(order_layout_manager);
        cat_adapter = new categoryAdapter(Main.this, category_list);
        job_adapter = new jobAdapter(Main.this, job_list);
        // Every keystroke reattaches job_adapter to job_rec and passes the whole current text to
        // its filter. The matching rule itself lives in jobAdapter.
        search_job.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                job_rec.setAdapter(job_adapter);
                job_adapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The dialog opened here is closed only at the end of the categories callback below.
        new progressLoading(Main.this).execute();
        new category_GET().execute(serverResult -> {
            if (Constant.responseCode == Constant.success) {
                if (serverResult.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            HashMap<String, String> category = new HashMap<>();
                            category.put("id", jsonObject1.getString("id"));
                            category.put("title", jsonObject1.getString("title"));
                            category.put("icon", jsonObject1.getString("icon"));
                            // The category keeps its jobs as raw JSON array text, and the same
                            // array is then parsed into job_list.
                            category.put("jobs", jsonObject1.getString("jobs"));
                            category_list.add(category);

                            JSONArray job_array = jsonObject1.getJSONArray("jobs");
                            // Jobs from every category go into one flat job_list in category
                            // order, so the grid and the search cover all jobs together. For
                            // example, two categories with 3 and 4 jobs give 7 entries.
                            for (int j = 0; j < job_array.length(); j++) {
                                JSONObject jsonObject2 = job_array.getJSONObject(j);
                                HashMap<String, String> job = new HashMap<>();
                                job.put("id", jsonObject2.getString("id"));
                                job.put("title", jsonObject2.getString("title"));
                                job.put("icon", jsonObject2.getString("icon"));
                                job.put("base_price", jsonObject2.getString("base_price"));
                                job.put("max_price", jsonObject2.getString("max_price"));
                                job.put("bbm_price", jsonObject2.getString("bbm_price"));
                                job.put("min_price", jsonObject2.getString("min_price"));
                                job.put("bmb_price", jsonObject2.getString("bmb_price"));
                                job.put("is_evidence", jsonObject2.getString("is_evidence"));
                                job_list.add(job);
                            }
                        }
                        // These adapters are attached only after a full parse. A bad item throws
                        // out of both loops, leaving the items added so far in the lists, but no
                        // adapter is set and the error toast appears.
                        cat_rec.setAdapter(cat_adapter);
                        job_rec.setAdapter(job_adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Constant.showToast(Main.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                    }
                } else {
                    Constant.showToast(Main.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(Main.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
            // After a logout the screen may already be gone, and its dialog with it.
            if (!isDestroyed()) {
                progressLoading.dialog.dismiss();
            }
        });
        menu_icon.setOnClickListener(v -> {
            // Gravity.RIGHT opens the drawer attached to the right edge.
            drawerLayout.openDrawer(Gravity.RIGHT);
        });
        credit_lay.setOnClickListener(v -> {
            Intent intObj = new Intent(Main.this, AddCredit.class);
            startActivity(intObj);
        });
    }

    public void createMenu() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = new MainMenu(Constant.menuHome);
        transaction.replace(R.id.menu_fragment, fragment);
        transaction.commit();
    }

    /**
     * Shows the e401 message and clears every stored preference, including the session saved by
     * Login. It then opens Login and finishes the stored Main and the activities below it in the
     * task, so only the new Login remains.
     */
    public static void logoutUser(Context context) {
        Constant.showToast(context, context.getString(R.string.e401), Toast.LENGTH_LONG);
        localData.edit().clear().apply();
        Intent intObj = new Intent(context, Login.class);
        context.startActivity(intObj);
        activity.finishAffinity();
    }

    private void getWalletValue(Context context) {
        new user_me_GET().execute(serverResult -> {
            if (Constant.responseCode == Constant.success) {
                if (serverResult.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        wallet_amount = jsonObject.getInt("wallet_amount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs even when parsing failed, showing the previous value or 0. The
                    // amount is divided by 10 in integer arithmetic, so 123457 becomes 12345,
                    // before Constant.decimalFormat formats it.
                    amount_textView.setText(Constant.decimalFormat.format(wallet_amount / 10));
                } else {
                    Constant.showToast(context, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(context, getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Unlike the wallet and category loaders, an unauthorised reply here logs the user out.
     */
    private void getOrders() {
        new order_GET().execute(serverResult -> {
            if (Constant.responseCode == Constant.success) {
                if (serverResult.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject orderObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> order = new HashMap<>();
                            order.put("id", orderObject.getString("id"));
                            order.put("job", orderObject.getString("job"));
                            order.put("required_date", orderObject.getString("required_date"));
                            order.put("required_time", orderObject.getString("required_time"));
                            order.put("situation", orderObject.getString("situation"));
                            order_list.add(order);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A parse error keeps the orders read before it, and they are still shown. The
                    // list becomes visible only when it holds at least one order; otherwise it
                    // keeps the visibility set in the layout.
                    if (order_list.size() != 0) {
                        order_rec.setVisibility(View.VISIBLE);
                        order_adapter = new mainOrderAdapter(Main.this, order_list);
                        order_rec.setAdapter(order_adapter);
                    }

                } else {
                    Constant.showToast(Main.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } else if (Constant.responseCode == Constant.unAuthorised) {
                Main.logoutUser(Main.this);
            } else {
                Constant.showToast(Main.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
        });
    }
}
