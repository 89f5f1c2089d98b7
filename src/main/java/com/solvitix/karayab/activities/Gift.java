/*
 * Gift screen with no logic of its own: onCreate loads the layout, picks the toolbar icon and
 * title, and then fills the header and menu containers with fragments built from them. The title
 * and icon must be set before createHeader because MainHeader takes them at construction.
 */
package com.solvitix.karayab.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.fragments.MainHeader;
import com.solvitix.karayab.fragments.MainMenu;

public class Gift extends AppCompatActivity {

    String welcomeText ;
    Drawable titleIcon ;
    DrawerLayout drawerLayout ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift);

        drawerLayout = findViewById( R.id.drawerLayout );

        //set icon for toolbar
        titleIcon = AppCompatResources.getDrawable( Gift.this, R.drawable.ic_baseline_person_add_alt_1_24);
        welcomeText = getString(R.string.gift_text);

        createHeader( drawerLayout );
        createMenu();
    }

    public void createMenu(){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        // Each screen passes its own menu constant, and replace() swaps out any menu fragment
        // already in the container.
        MainMenu menu = new MainMenu( Constant.menuGift );
        transaction.replace(R.id.menu_fragment , menu);
        transaction.commit();
    }

    public void createHeader(DrawerLayout drawerLayout){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        // commit() schedules the transaction, so the header is attached after this method returns,
        // not during it.
        MainHeader mainHeader = new MainHeader(drawerLayout,  welcomeText , titleIcon);
        transaction.replace(R.id.header_fragment, mainHeader);
        transaction.commit();
    }
}
