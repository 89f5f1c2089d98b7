/*
 * Shows job categories as a list of icon-and-title items. Each category map carries its jobs as a
 * JSON string. Tapping an item parses that string into job maps and installs a new jobAdapter on
 * the shared job list in Main, so the category list drives the job list. Icons are SVGs loaded by
 * Glide from Constant.baseMediaUrl.
 */
package com.solvitix.karayab.adapters;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.SvgSoftwareLayerSetter;
import com.solvitix.karayab.activities.Main;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class categoryAdapter extends RecyclerView.Adapter<categoryAdapter.ViewHolder> {

    /**
     * category_list is the caller's data. job_list is rebuilt on every tap and handed to the new
     * jobAdapter.
     */
    ArrayList<HashMap<String, String>> category_list, job_list;
    RequestBuilder<PictureDrawable> requestBuilder;
    Context context;

    public categoryAdapter(Context context, ArrayList<HashMap<String, String>> category_list) {
        this.category_list = category_list;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Loads icons as PictureDrawable with SvgSoftwareLayerSetter attached, so SVG files
        // render. The builder is rebuilt on every bind.
        requestBuilder = Glide.with(context)
                .as(PictureDrawable.class)
                .transition(withCrossFade())
                .listener(new SvgSoftwareLayerSetter());

        requestBuilder.load(Constant.baseMediaUrl + category_list.get(position).get("icon")).into(holder.icon_img);
        holder.cat_title.setText(category_list.get(position).get("title"));
        // Marks the title selected, which a TextView needs before it can scroll a marquee if the
        // layout asks for one.
        holder.cat_title.setSelected(true);
        // The jobs JSON is captured per bind and parsed only when the item is tapped.
        String jobJsonStr = category_list.get(position).get("jobs");

        // Setting the listener on every bind makes a recycled holder always act on the row it now
        // shows.
        holder.setClickListener((view, pos, isLongClick) -> {
            job_list = new ArrayList<>();

            JSONArray jsonArray;
            JSONObject jsonObject;

            // On a parse error, the jobs read before the failure stay in job_list and the adapter
            // is still installed. A broken first entry therefore yields an empty job list.
            try {
                jsonArray = new JSONArray(jobJsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> jobMap = new HashMap<>();
                    jobMap.put("id", jsonObject.getString("id"));
                    jobMap.put("title", jsonObject.getString("title"));
                    jobMap.put("icon", jsonObject.getString("icon"));
                    job_list.add(jobMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jobAdapter jobAdapter = new jobAdapter(context, job_list);
            // Main.job_rec is a static reference, so the tap replaces the adapter of Main's job
            // list wherever this adapter is used.
            Main.job_rec.setAdapter(jobAdapter);
        });
    }

    @Override
    public int getItemCount() {
        return category_list.size();
    }

    /**
     * Both tap and long press forward to the same listener, told apart only by the flag. The long
     * press returns true, which consumes the event.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon_img;
        TextView cat_title;

        private ItemClickListener clickListener;

        ViewHolder(View itemView) {
            super(itemView);
            icon_img = itemView.findViewById(R.id.icon_img);
            cat_title = itemView.findViewById(R.id.cat_title);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getPosition(), true);
            return true;
        }
    }

    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }
}
