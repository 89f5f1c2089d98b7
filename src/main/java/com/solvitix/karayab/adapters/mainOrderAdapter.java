/*
 * Shows the user's current orders, each with the job name, the requested date and formatted time,
 * and a situation label. Tapping a row whose situation is one of five known codes opens Wait with
 * the order's fields as extras. Wait relies on those same keys. Other codes do nothing on tap.
 */
package com.solvitix.karayab.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.activities.Wait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class mainOrderAdapter extends RecyclerView.Adapter<mainOrderAdapter.ViewHolder> {

    /**
     * Each map needs "required_time" and "situation", because both pass through requireNonNull
     * during binding.
     */
    ArrayList<HashMap<String, String>> order_list;
    Context context;

    public mainOrderAdapter(Context context, ArrayList<HashMap<String, String>> order_list) {
        this.order_list = order_list;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_order_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.job_name_tv.setText(order_list.get(position).get("job"));
        // Joins the raw date and the time formatted by Constant.getTime with " - ". A missing date
        // shows as "null".
        holder.job_date_tv.setText(order_list.get(position).get("required_date") + " - " + Constant.getTime(context, Objects.requireNonNull(order_list.get(position).get("required_time"))));
        // The status shows the label from Constant.getSituation, while the click logic below uses
        // the raw code.
        holder.status_tv.setText(Constant.getSituation(context, Objects.requireNonNull(order_list.get(position).get("situation"))));

        // Captured once per bind, so the click acts on the code the row was bound with.
        String situation = order_list.get(position).get("situation");

        holder.setClickListener((view, pos, isLongClick) -> {
            // Both waiting codes and the three unserved codes lead to the same screen. Wait then
            // chooses its message and retry state from the code.
            switch (Objects.requireNonNull(situation)) {
                case "none":
                case "ordered":
                case "canceled":
                case "revoked":
                case "expire":
                    Intent intent = new Intent(context, Wait.class);
                    intent.putExtra("id", order_list.get(position).get("id"));
                    intent.putExtra("job", order_list.get(position).get("job"));
                    intent.putExtra("required_date", order_list.get(position).get("required_date"));
                    intent.putExtra("required_time", order_list.get(position).get("required_time"));
                    // The raw code is passed, not the label, so that Wait's switch can match it.
                    intent.putExtra("situation", order_list.get(position).get("situation"));
                    context.startActivity(intent);
                    break;
            }
        });
    }

    @Override
    public int getItemCount() {
        return order_list.size();
    }

    /**
     * Holder for the three text views. It forwards taps and long presses to the listener set on
     * each bind, and the long press is consumed.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        TextView job_name_tv, job_date_tv, status_tv;

        private ItemClickListener clickListener;

        ViewHolder(View itemView) {
            super(itemView);
            job_name_tv = itemView.findViewById(R.id.job_name_tv);
            job_date_tv = itemView.findViewById(R.id.job_date_tv);
            status_tv = itemView.findViewById(R.id.status_tv);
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
