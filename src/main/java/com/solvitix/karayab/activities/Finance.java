/*
 * Finance hub screen: onCreate sets the toolbar icon and title, installs header and menu fragments
 * into their containers, and makes the add-credit button open AddCredit. The icon and title fields
 * are filled before createHeader because MainHeader receives them in its constructor.
 */
package com.solvitix.karayab.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.fragments.MainHeader;
import com.solvitix.karayab.fragments.MainMenu;

public class Finance extends AppCompatActivity {

    Drawable titleIcon;
    String welcomeText;
    DrawerLayout drawerLayout;
    Button add_credit_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finance);

        drawerLayout = findViewById(R.id.drawerLayout);
        add_credit_btn = findViewById(R.id.add_credit_btn);

        //set icon for toolbar
        titleIcon = AppCompatResources.getDrawable(Finance.this, R.drawable.ic_baseline_account_balance_wallet_24_w);
        welcomeText = getString(R.string.menu_finance);

        createHeader( drawerLayout );
        createMenu();

        add_credit_btn.setOnClickListener( view -> {
            Intent addCreditIntent=new Intent(Finance.this, AddCredit.class);
            // Unlike the home button in About, this does not call finish(), so pressing back in
            // AddCredit returns to this screen.
            startActivity(addCreditIntent);
        });
    }


    public void createMenu(){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        MainMenu menu = new MainMenu(Constant.menuFinance);
        // replace() drops any fragment already in the container, and commit() only schedules the
        // change, so the menu is attached later rather than inside this call.
        transaction.replace(R.id.menu_fragment , menu);
        transaction.commit();
    }

    public void createHeader(DrawerLayout drawerLayout){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        // The header gets this screen's finance title string and wallet icon.
        MainHeader mainHeader = new MainHeader(drawerLayout,  welcomeText , titleIcon);
        transaction.replace(R.id.header_fragment, mainHeader);
        transaction.commit();
    }
}
