/*
 * Builds the header at the top of a screen from values passed to its constructors: a title, an
 * icon and a menu button. The icon is either a ready Drawable or, when svgIcon is set, an SVG that
 * Glide fetches from the media URL and decodes into a PictureDrawable. The menu button opens the
 * right-hand drawer of the DrawerLayout that the hosting screen supplies.
 */
package com.solvitix.karayab.fragments;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.SvgSoftwareLayerSetter;

/**
 * Header of a screen: its title, its icon (a drawable, or a job's SVG icon from the server) and a
 * menu button that opens the screen's drawer.
 */
public class MainHeader extends Fragment {
    DrawerLayout drawerLayout;
    String title, jobIcon;
    Drawable icon;
    /**
     * Stays false unless the second constructor sets it, so the first constructor always takes the
     * Drawable branch.
     */
    boolean svgIcon;

    public MainHeader(DrawerLayout drawerLayout, String title, Drawable icon) {
        this.drawerLayout = drawerLayout;
        this.title = title;
        this.icon = icon;
    }

    /**
     * jobIcon is a path under Constant.baseMediaUrl, such as job/201.svg. With svgIcon false, this
     * constructor leaves icon null, so the view ends up with no image.
     */
    public MainHeader(DrawerLayout drawerLayout, String title, String jobIcon, boolean svgIcon) {
        this.drawerLayout = drawerLayout;
        this.title = title;
        this.jobIcon = jobIcon;
        this.svgIcon = svgIcon;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_header, container, false);
        ImageView header_icon = view.findViewById(R.id.header_icon);
        ((TextView) view.findViewById(R.id.header_title)).setText(title);
        if (svgIcon) {
            Glide.with(this)
                    .as(PictureDrawable.class)
                    .transition(withCrossFade())
                    .listener(new SvgSoftwareLayerSetter())
                    .load(Constant.baseMediaUrl + jobIcon).into(header_icon);
        } else {
            header_icon.setImageDrawable(icon);
        }
        // The drawer must sit on the right side of drawerLayout, because DrawerLayout throws when
        // it has no drawer with that gravity.
        view.findViewById(R.id.header_menu).setOnClickListener(v -> drawerLayout.openDrawer(Gravity.RIGHT));
        return view;
    }
}
