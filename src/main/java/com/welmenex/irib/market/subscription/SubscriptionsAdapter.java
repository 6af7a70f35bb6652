/*
 * Binds subscriptions into rows that show the provider name, start and end dates, and avatar. Row
 * taps are reported by adapter position through ProviderClickListener. The adapter passes its
 * listener to each view holder it creates, and the holder handles the clicks itself.
 */
package com.welmenex.irib.market.subscription;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Subscription;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

public final class SubscriptionsAdapter extends RecyclerView.Adapter {
    private Context context;
    private ProviderClickListener listener;
    private List<Subscription> items;

    public SubscriptionsAdapter(Context context, List<Subscription> items, ProviderClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can exist before any data is set.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.provider_sub_row, parent, false);

        return new SubscriptionViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubscriptionViewHolder viewHolder = (SubscriptionViewHolder) holder;
        Subscription item = items.get(position);

        viewHolder.nameView.setText(item.name);
        // Each date string is substituted into its localized format resource with String.format.
        viewHolder.startDateView.setText(String.format(context.getString(R.string.subscription_start_date), item.startDate));
        viewHolder.endDateView.setText(String.format(context.getString(R.string.subscription_end_date), item.endDate));

        // The image load sits in its own try block, so a Glide failure does not undo the text
        // already bound for the row.
        try {
            Glide.with(context).load(item.avatarUrl)
                    .apply(AppUtils.imageOptions)
                    .into(viewHolder.avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ProviderClickListener {

        void onItemClick(int position);

    }

    /**
     * The holder keeps its row views and the listener, and registers itself as the click handler
     * of the whole row.
     */
    public static final class SubscriptionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView nameView, startDateView, endDateView;
        ImageView avatar;

        public ProviderClickListener listener;

        public SubscriptionViewHolder(View itemView, ProviderClickListener listener) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.provider_avatar);
            nameView = (TextView) itemView.findViewById(R.id.provider_name);
            startDateView = (TextView) itemView.findViewById(R.id.sub_start_date);
            endDateView = (TextView) itemView.findViewById(R.id.sub_end_date);

            this.listener = listener;

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position comes from getAdapterPosition, so it refers to the adapter's current
            // data rather than to the position at bind time.
            listener.onItemClick(getAdapterPosition());
        }
    }
}
