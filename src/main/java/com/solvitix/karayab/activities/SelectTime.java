/*
 * Collects an order's date, time slot and description and passes them with the job extras to
 * SelectPlace. The date comes from a Persian date picker that cannot go before today, and is kept
 * both in persianCalendar and as selected_date text year/month/day with a one-based month. Time
 * slots are split over two radio groups that behave as one, and radioGroupSelected records which
 * group holds the choice. When SelectPlace opens it again with isBack, the earlier date, slot and
 * description are restored.
 */
package com.solvitix.karayab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.fragments.MainHeader;
import com.solvitix.karayab.fragments.MainMenu;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

public class SelectTime extends AppCompatActivity implements DatePickerDialog.OnDateSetListener  {
    DrawerLayout drawerLayout;
    RelativeLayout content;
    Button back_btn, next_level_btn;
    TextView change_date_tv, today_tv;
    RadioGroup rg1, rg2;
    RadioButton radioButton;
    EditText editTextTextMultiLine;
    PersianCalendar persianCalendar, todayCalendar;
    String job_id, selected_date, welcomeText, job_desc = "", job_title, job_icon;
    /**
     * radioGroupSelected is 0 until a slot is checked, then 1 or 2 for the group holding that
     * slot.
     */
    int selected_time, radioGroupSelected = 0;
    boolean isBack;

    // The two radio groups act as one: a check in one group clears the other
    private final RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // checkedId is -1 when a group is cleared; only a real check counts.
            if (checkedId != -1) {
                // The other group's listener is detached while it is cleared, so its callback does
                // not run during the clear.
                rg2.setOnCheckedChangeListener(null);
                rg2.clearCheck();
                rg2.setOnCheckedChangeListener(listener2);
                radioGroupSelected = 1;
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                rg1.setOnCheckedChangeListener(null);
                rg1.clearCheck();
                rg1.setOnCheckedChangeListener(listener1);
                radioGroupSelected = 2;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_time);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        change_date_tv = findViewById(R.id.change_date_tv);
        today_tv = findViewById(R.id.today_tv);
        rg1 = findViewById(R.id.rg1);
        rg2 = findViewById(R.id.rg2);
        editTextTextMultiLine = findViewById(R.id.editTextTextMultiLine);
        back_btn = findViewById(R.id.back_btn);
        next_level_btn = findViewById(R.id.next_level_btn);

        // The groups are cleared before the listeners are attached, so start-up fires no
        // callbacks.
        rg1.clearCheck();
        rg2.clearCheck();

        rg1.setOnCheckedChangeListener(listener1);
        rg2.setOnCheckedChangeListener(listener2);

        change_date_tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_baseline_calendar_today_24,0);

        Intent intent = getIntent();
        persianCalendar = new PersianCalendar();
        // todayCalendar keeps today for the picker's minimum; persianCalendar holds the chosen
        // date.
        todayCalendar = new PersianCalendar();
        try {
            isBack = intent.getBooleanExtra("isBack", false);
            job_id = intent.getStringExtra("job_id");
            job_title = intent.getStringExtra("job_title");
            job_icon = intent.getStringExtra("job_icon");

        }catch(Exception e){
            e.printStackTrace();
        }

        // isBack marks a return from SelectPlace, whose extras carry the earlier choices.
        if(isBack){
            try {
                selected_time = intent.getIntExtra("selected_time", 0);
                selected_date = intent.getStringExtra("selected_date");
                job_desc = intent.getStringExtra("job_desc");
            }catch (Exception e){
                e.printStackTrace();
            }
            
            editTextTextMultiLine.setText(job_desc);
            // The slot button is found by id name, so slot 3 restores the button with id time3;
            // checking it fires the group listener, which sets radioGroupSelected.
            radioButton = findViewById(this.getResources().getIdentifier("time" + selected_time, "id", this.getPackageName()));
            radioButton.setChecked(true);

            // selected_date must be three slash-separated integers with a one-based month; the
            // calendar takes a zero-based month, so month 7 is stored as 6 and read back as 7.
            String[] date = selected_date.split("/");

            int year = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]);
            int day = Integer.parseInt(date[2]);

            persianCalendar.setPersianDate(year, month - 1, day);

            String monthNumber = String.valueOf(persianCalendar.getPersianMonth() + 1);
            String monthString = String.valueOf(persianCalendar.getPersianMonthName());
            String dayOfMonth = String.valueOf(persianCalendar.getPersianDay());
            String dayOfWeek = String.valueOf(persianCalendar.getPersianWeekDayName());

            selected_date = year + "/" + monthNumber + "/" + dayOfMonth;

            today_tv.setText(dayOfWeek + " " + dayOfMonth + " " + monthString + " " + year);

        }
        welcomeText = job_title;

        createHeader(drawerLayout);
        createMenu();

        // The picker opens on persianCalendar's date, today or the restored one, and its minimum
        // is a copy of today, so earlier days cannot be chosen.
        PersianCalendar persianCalendar2 = new PersianCalendar();

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                persianCalendar.getPersianYear(),
                persianCalendar.getPersianMonth(),
                persianCalendar.getPersianDay());
        persianCalendar2.setPersianDate(todayCalendar.getPersianYear(), todayCalendar.getPersianMonth(),todayCalendar.getPersianDay());


        datePickerDialog.setMinDate(persianCalendar2);

        change_date_tv.setOnClickListener(v -> {

            // The same dialog instance is shown on each tap, through the platform fragment
            // manager.
            datePickerDialog.show(getFragmentManager(),"Datepickerdialog");


        });

        // Recomputed from persianCalendar in both cases: on a fresh start this gives today, on
        // return the restored date, the same text as set above.
        String year = String.valueOf(persianCalendar.getPersianYear());
        String monthNumber = String.valueOf(persianCalendar.getPersianMonth() + 1);
        String monthString = String.valueOf(persianCalendar.getPersianMonthName());
        String dayOfMonth = String.valueOf(persianCalendar.getPersianDay());
        String dayOfWeek = String.valueOf(persianCalendar.getPersianWeekDayName());


        selected_date = year+"/"+ monthNumber + "/" + dayOfMonth;
        today_tv.setText(dayOfWeek + " " + dayOfMonth + " " + monthString + " " + year);

        next_level_btn.setOnClickListener(v -> {
            job_desc = editTextTextMultiLine.getText().toString().trim();

            // Without a checked slot the user stays here and sees a notice; the description may be
            // empty.
            if(radioGroupSelected != 0){

                int selectedId;
                if(radioGroupSelected == 1){
                    selectedId = rg1.getCheckedRadioButtonId();
                }else if(radioGroupSelected == 2){
                    selectedId = rg2.getCheckedRadioButtonId();
                }else{
                    selectedId  = -1;
                }


                radioButton = findViewById(selectedId);


                // The slot number is taken from the button's id name, so time4 gives 4, and every
                // slot button id must be time followed by an integer.
                String selectedTime = getResources().getResourceEntryName(selectedId).replace("time","");

                selected_time = Integer.parseInt(selectedTime);

                // This screen finishes after starting SelectPlace, which starts it again with
                // isBack when the user goes back.
                Intent in = new Intent(SelectTime.this, SelectPlace.class);
                in.putExtra("job_id", job_id);
                in.putExtra("job_title", job_title);
                in.putExtra("job_icon", job_icon);
                in.putExtra("selected_time", selected_time);
                in.putExtra("selected_date", selected_date);
                in.putExtra("job_desc", job_desc);
                startActivity(in);
                finish();



            }else{
                Constant.showToast(this, getString(R.string.select_time_notice), Toast.LENGTH_SHORT);
            }
        });

        // Back only closes this screen and passes nothing on.
        back_btn.setOnClickListener(v -> finish());
    }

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

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // The picker reports a zero-based month, which is stored as-is in the calendar and written
        // one-based into selected_date, so month index 0 becomes 1.
        persianCalendar.setPersianDate(year, month, day);
        String monthNumber = String.valueOf(persianCalendar.getPersianMonth() + 1);
        String monthString = String.valueOf(persianCalendar.getPersianMonthName());
        String dayOfMonth = String.valueOf(persianCalendar.getPersianDay());
        String dayOfWeek = String.valueOf(persianCalendar.getPersianWeekDayName());

        selected_date = year+"/"+ monthNumber + "/" + dayOfMonth;
        today_tv.setText(dayOfWeek + " " + dayOfMonth + " " + monthString + " " + year);
    }



}
