/*
 * Shows the jobs of one category and lets the user pick one to schedule. Binding, the item count
 * and clicks all read job_list_filtered. The Filter from getFilter builds a narrowed copy from
 * job_list by title substring and swaps it in on publish. Tapping a row opens SelectTime with that
 * job's id, title and icon.
 */
package com.solvitix.karayab.adapters;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.SvgSoftwareLayerSetter;
import com.solvitix.karayab.activities.SelectTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class jobAdapter extends RecyclerView.Adapter<jobAdapter.ViewHolder> implements Filterable {

    /**
     * job_list is the full list from categoryAdapter. job_list_filtered is what the RecyclerView
     * currently shows.
     */
    ArrayList<HashMap<String, String>> job_list, job_list_filtered;
    RequestBuilder<PictureDrawable> requestBuilder;
    Context context;

    public jobAdapter(Context context, ArrayList<HashMap<String, String>> job_list) {
        this.job_list = job_list;
        // Both fields start pointing at the same list; the filter's results replace
        // job_list_filtered while job_list stays the full source.
        this.job_list_filtered = job_list;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The SVG-capable Glide request is rebuilt on every bind, as in categoryAdapter.
        requestBuilder = Glide.with(context)
                .as(PictureDrawable.class)
                .transition(withCrossFade())
                .listener(new SvgSoftwareLayerSetter());

        // Positions index the filtered list, so after a search, row 0 is the first match, not the
        // first job.
        requestBuilder.load(Constant.baseMediaUrl + job_list_filtered.get(position).get("icon")).into(holder.icon_img);
        holder.cat_title.setText(job_list_filtered.get(position).get("title"));

        // The extras carry only id, title and icon. SelectTime receives them under the keys
        // "job_id", "job_title" and "job_icon".
        holder.setClickListener((view, pos, isLongClick) -> {
            Intent intent = new Intent(context, SelectTime.class);
            intent.putExtra("job_id", job_list_filtered.get(position).get("id"));
            intent.putExtra("job_title", job_list_filtered.get(position).get("title"));
            intent.putExtra("job_icon", job_list_filtered.get(position).get("icon"));
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return job_list_filtered.size();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                FilterResults filterResults = new FilterResults();
                // An empty query restores the full list itself, not a copy.
                if (charString.isEmpty())
                    filterResults.values = job_list;
                else {
                    ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
                    for (int i=0; i<job_list.size(); i++) {
                        // The match is a case-sensitive substring. "Plumb" matches "Plumbing", but
                        // "plumb" does not. Every job needs a non-null "title", or requireNonNull
                        // throws.
                        if (Objects.requireNonNull(job_list.get(i).get("title")).contains(charString)) {
                            // Matches are copied into new maps. Keys the source map lacks, such as
                            // the price fields in maps built by categoryAdapter, are stored with
                            // null values.
                            HashMap<String, String> jobMap = new HashMap<>();
                            jobMap.put("id", job_list.get(i).get("id"));
                            jobMap.put("title", job_list.get(i).get("title"));
                            jobMap.put("icon", job_list.get(i).get("icon"));
                            jobMap.put("base_price", job_list.get(i).get("base_price"));
                            jobMap.put("max_price", job_list.get(i).get("max_price"));
                            jobMap.put("bbm_price", job_list.get(i).get("bbm_price"));
                            jobMap.put("min_price", job_list.get(i).get("min_price"));
                            jobMap.put("bmb_price", job_list.get(i).get("bmb_price"));
                            jobMap.put("is_evidence", job_list.get(i).get("is_evidence"));
                            filteredList.add(jobMap);
                        }
                    }
                    // Only publishResults, on the UI thread, swaps the list that binding reads.
                    filterResults.values = filteredList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because performFiltering always stores an ArrayList of
                // maps. notifyDataSetChanged redraws every row, since no item-level diff is
                // computed.
                job_list_filtered = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Taps and long presses both reach the listener set in onBindViewHolder. The long press is
     * consumed by returning true.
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
