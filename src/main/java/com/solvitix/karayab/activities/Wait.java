/*
 * Shows the state of one order that is still waiting or has gone unserved. The order's fields
 * arrive as string extras from the order list. The "situation" code picks the status message and
 * whether retrying is enabled. The date, time and job name are then filled in, and every button
 * closes the screen.
 */
package com.solvitix.karayab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;

import java.util.Objects;

public class Wait extends AppCompatActivity {

    TextView order_status_tv, please_wait_tv, wait_job_name_tv, required_date_tv, required_time_tv;
    Button back_btn, retry_order_btn, cancel_order_btn;
    /**
     * All five values come from intent extras. situation and required_time must be present,
     * because both pass through requireNonNull.
     */
    String id, job, required_date, required_time, situation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait);

        order_status_tv = findViewById(R.id.order_status_tv);
        please_wait_tv = findViewById(R.id.please_wait_tv);
        wait_job_name_tv = findViewById(R.id.wait_job_name_tv);
        required_date_tv = findViewById(R.id.required_date_tv);
        required_time_tv = findViewById(R.id.required_time_tv);
        back_btn = findViewById(R.id.back_btn);
        retry_order_btn = findViewById(R.id.retry_order_btn);
        cancel_order_btn = findViewById(R.id.cancel_order_btn);

        Intent intent = getIntent();
        try {
            id = intent.getStringExtra("id");
            job = intent.getStringExtra("job");
            required_date = intent.getStringExtra("required_date");
            required_time = intent.getStringExtra("required_time");
            situation = intent.getStringExtra("situation");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A missing "situation" extra throws here. Any code outside the five listed leaves the
        // status text and the retry button as the layout defines them.
        switch (Objects.requireNonNull(situation)) {
            case "none":
            case "ordered":
                // "none" and "ordered" mean a provider may still accept, so retrying stays
                // disabled.
                order_status_tv.setText(getString(R.string.wait_for_service_man));
                retry_order_btn.setEnabled(false);
                break;
            case "canceled":
            case "revoked":
            case "expire":
                retry_order_btn.setEnabled(true);
                order_status_tv.setText(getString(R.string.no_service_man));
                break;
        }

        // The date is shown as received, while the time is formatted through Constant.getTime.
        required_date_tv.setText(required_date);
        required_time_tv.setText(Constant.getTime(this, Objects.requireNonNull(required_time)));
        wait_job_name_tv.setText(job);

        back_btn.setOnClickListener(view -> finish());

        retry_order_btn.setOnClickListener(view -> finish());

        cancel_order_btn.setOnClickListener(view -> {
            finish();
            Constant.showToast(this, getString(R.string.order_canceled), Toast.LENGTH_SHORT);
        });
    }
}
