/*
 * Information screen whose onCreate inflates the layout, prepares the toolbar icon and title,
 * installs a header fragment and a menu fragment, shows the app version, and wires three views
 * that open the dialer, a browser or the home screen. The header fragment receives the drawer
 * layout, the title text and the icon, so those fields must be set before createHeader runs. Both
 * fragments are added through commit(), which schedules each transaction instead of running it at
 * once.
 */
package com.solvitix.karayab.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.fragments.MainHeader;
import com.solvitix.karayab.fragments.MainMenu;

public class About extends AppCompatActivity {

    Drawable titleIcon;
    String welcomeText;
    DrawerLayout drawerLayout;
    Button back_home_btn;
    Button call_support_btn;
    TextView company_web_tv;
    TextView version_tv;
    ConstraintLayout content ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        back_home_btn = findViewById( R.id.back_home_btn );
        call_support_btn = findViewById( R.id.call_support_btn );
        company_web_tv = findViewById( R.id.company_web_tv );
        version_tv = findViewById( R.id.version_tv );

        //set icon for toolbar
        titleIcon = AppCompatResources.getDrawable(About.this, R.drawable.ic_baseline_info_24);
        welcomeText = getString(R.string.menu_about);

        createHeader( drawerLayout );
        createMenu();

        // The version line is the label, a space, the version name, and then the version code in
        // parentheses, with no space before the opening parenthesis.
        version_tv.setText(getString(R.string.version_txt)+" "+Constant.versionName+
                "("+Constant.versionCode+")");

        back_home_btn.setOnClickListener(view -> {
            startActivity(new Intent(About.this, Main.class));
            // finish() removes this screen, so going back from Main does not return here.
            finish();
        });

        call_support_btn.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"02100000000"));
            startActivity(intent);
        });

        company_web_tv.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/"));
            startActivity(browserIntent);
        });
    }


    public void createMenu(){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        MainMenu menu = new MainMenu(Constant.menuAbout);
        // replace() swaps out any fragment already in the container, so running this again does
        // not stack menus.
        transaction.replace(R.id.menu_fragment , menu);
        transaction.commit();
    }

    public void createHeader(DrawerLayout drawerLayout){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        MainHeader mainHeader = new MainHeader(drawerLayout,  welcomeText, titleIcon);
        transaction.replace(R.id.header_fragment, mainHeader);
        transaction.commit();
    }
}
