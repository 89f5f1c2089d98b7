/*
 * Lists past orders, one row per order map. Each row shows the job's SVG icon, the job name, a
 * readable situation label, the registration date and the requested date and time. Icons load
 * through Glide from Constant.baseMediaUrl. The ViewHolder forwards taps and long presses to a
 * listener that is set on each bind.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.SvgSoftwareLayerSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class historyOrderAdapter extends RecyclerView.Adapter<historyOrderAdapter.ViewHolder> {

    /**
     * Each map must hold "situation". The other keys are shown as they are, and a missing one
     * shows as empty or, inside the joined text, as "null".
     */
    ArrayList<HashMap<String, String>> my_order_list;
    RequestBuilder<PictureDrawable> requestBuilder;
    Context context;

    public historyOrderAdapter(Context context, ArrayList<HashMap<String, String>> my_order_list) {
        this.my_order_list = my_order_list;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_order_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        requestBuilder = Glide.with(this.context)
                .as(PictureDrawable.class)
                .transition(withCrossFade())
                .listener(new SvgSoftwareLayerSetter());

        // The icon path comes from "job_icon" here, not "icon" as in the job and category lists.
        requestBuilder.load(Constant.baseMediaUrl + my_order_list.get(position).get("job_icon")).into(holder.job_icon);
        holder.job_name.setText(my_order_list.get(position).get("job"));
        // Constant.getSituation turns the raw situation code into display text. A missing code
        // throws.
        holder.situation_text.setText(Constant.getSituation(context, Objects.requireNonNull(my_order_list.get(position).get("situation"))));
        holder.reg_date_text.setText(my_order_list.get(position).get("date"));
        // Date and time are joined with a single space and left unformatted. String concatenation
        // turns a missing value into the text "null".
        holder.ser_date_text.setText(my_order_list.get(position).get("required_date") + " " + my_order_list.get(position).get("required_time"));

        holder.setClickListener((view, pos, isLongClick) -> {
            Constant.showToast(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT);
        });
    }

    @Override
    public int getItemCount() {
        return my_order_list.size();
    }

    /**
     * The same holder pattern as the other adapters: one listener receives both gestures, with a
     * flag for a long press.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView job_icon;
        TextView job_name, situation_text, reg_date_text, ser_date_text;

        private ItemClickListener clickListener;

        ViewHolder(View itemView) {
            super(itemView);
            job_icon = itemView.findViewById(R.id.job_icon);
            job_name = itemView.findViewById(R.id.job_name);
            situation_text = itemView.findViewById(R.id.situation_text);
            reg_date_text = itemView.findViewById(R.id.reg_date_text);
            ser_date_text = itemView.findViewById(R.id.ser_date_text);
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
