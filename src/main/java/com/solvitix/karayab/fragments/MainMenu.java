package com.solvitix.karayab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solvitix.karayab.R;
import com.solvitix.karayab.activities.About;
import com.solvitix.karayab.activities.Finance;
import com.solvitix.karayab.activities.Gift;
import com.solvitix.karayab.activities.History;
import com.solvitix.karayab.activities.Main;

/**
 * Drawer menu of every screen: marks the entry of the current screen and opens the chosen one.
 */
public class MainMenu extends Fragment {
    // In the order of Constant.menuHome, menuHistory, menuFinance, menuGift and menuAbout.
    static final int[] items = {R.id.menu_home, R.id.menu_history, R.id.menu_finance, R.id.menu_gift, R.id.menu_about};
    /**
     * Must keep the same length and order as items. Index i links an entry to its screen, and
     * current is compared with it.
     */
    static final Class<?>[] screens = {Main.class, History.class, Finance.class, Gift.class, About.class};
    /**
     * One of Constant.menuHome to menuAbout. A value outside 0 to 4 marks no entry.
     */
    int current;

    public MainMenu(int current) {
        this.current = current;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_menu, container, false);
        for (int i = 0; i < items.length; i++) {
            // Copied into a local because the lambda can capture only effectively final values,
            // and i is not one.
            Class<?> screen = screens[i];
            View item = view.findViewById(items[i]);
            item.setSelected(i == current);
            item.setOnClickListener(v -> {
                // The chosen screen replaces this one, as the screens' own back-home buttons do.
                startActivity(new Intent(requireActivity(), screen));
                // Choosing the entry of the current screen restarts that screen too.
                requireActivity().finish();
            });
        }
        return view;
    }
}
