/*
 * Glide transcoder step that turns a decoded SVG resource into a drawable: it records the SVG into
 * a Picture, wraps that Picture in a PictureDrawable and returns it inside a SimpleResource.
 */
package com.solvitix.karayab;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

// Renders a decoded SVG into a PictureDrawable for Glide
public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {
    @Override
    public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode, Options options) {
        SVG svg = toTranscode.get();
        // The SVG is drawn once into a Picture here, and the drawable replays that recording
        // whenever it is drawn.
        Picture picture = svg.renderToPicture();
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        return new SimpleResource<PictureDrawable>(pictureDrawable);
    }
}
