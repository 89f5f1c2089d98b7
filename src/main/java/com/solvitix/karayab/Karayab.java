package com.solvitix.karayab;

import android.app.Application;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * Application: loads the app font and joins the SVG decoder and transcoder into Glide, so that the
 * server's SVG icons load as PictureDrawables.
 */
public class Karayab extends Application {
    public static Typeface kara_font;

    @Override
    public void onCreate() {
        super.onCreate();
        // kara_font stays null until this runs, which is before any activity is created.
        kara_font = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf");
        // The app theme asks for the serif typeface, which is replaced here by the app font.
        TypefaceUtil.overrideFont(this, "SERIF", "fonts/DejaVuSans.ttf");

        // Both parts are needed. The decoder turns the stream into an SVG, and the transcoder
        // turns that into the PictureDrawable that as(PictureDrawable.class) asks for.
        Glide.get(this).getRegistry()
                .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }
}
