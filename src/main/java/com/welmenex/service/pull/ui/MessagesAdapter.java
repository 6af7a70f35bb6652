/*
 * RecyclerView adapter over a cursor on the messages table. Each row shows the title, headline and
 * thumbnail, plus how many days ago the message arrived, and read messages are faded. The view
 * holder keeps the row's message id and passes it to OnMessageClickListener on a click, so clicks
 * need no cursor access.
 */
package com.welmenex.service.pull.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.utils.CursorAdapterBase;

public final class MessagesAdapter extends CursorAdapterBase {

    private Context context; // to get resources with
    private LayoutInflater inflater;
    private OnMessageClickListener listener;

    public MessagesAdapter(
            Context context, Cursor cursor, OnMessageClickListener listener) {
        // send cursor to super
        super(cursor);
        this.context = context;
        // save layout inflater
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.messages_list_row, parent, false);
        // Every holder shares the one listener given to the adapter.
        return new MessageViewHolder(view, this.listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor) {
        MessageViewHolder viewHolder = (MessageViewHolder) holder;
        // Message id, title, headline and thumb are read by position, which relies on the cursor
        // returning all columns in table order. receive_time and message_read are looked up by
        // name instead.
        viewHolder.messageId = cursor.getInt(1); // message_id is 1
        viewHolder.titleView.setText(cursor.getString(2));
        viewHolder.headlineView.setText(cursor.getString(3));
        // format time as days since receiving
        long receiveTime = cursor.getLong(cursor.getColumnIndex("receive_time"));
        long today = System.currentTimeMillis();
        // Whole days by integer division: 30 hours ago gives 1 and uses the "ago" string, while 20
        // hours ago gives 0 and shows today. A receive time in the future gives a negative value,
        // which also shows today.
        long datesDiff = (today - receiveTime) / DateUtils.DAY_IN_MILLIS;
        String datesDiffString;
        if (datesDiff <= 0) {
            datesDiffString = context.getString(R.string.message_receive_time_today);
        } else {
            datesDiffString = context.getString(R.string.message_receive_time_ago, datesDiff);
        }
        viewHolder.timeView.setText(datesDiffString);
        // if user has read the message, show a faded row
        viewHolder.itemView.setAlpha((cursor.getInt(cursor.getColumnIndex("message_read")) == 1)
                ? 0.75f : 1.0f);
        // load thumbnail image
        try {
            // An image-load failure is only logged, and the thumbnail view is left untouched.
            Glide.with(context).load(cursor.getString(4))
                    .apply(AppUtils.imageOptions).into(viewHolder.thumbView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // notified with the message id of a clicked row
    public interface OnMessageClickListener {
        void onItemClick(int messageId);
    }

    public static final class MessageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView titleView;
        TextView headlineView;
        ImageView thumbView;
        TextView timeView;
        public OnMessageClickListener listener;
        /**
         * Rewritten on each bind, so a recycled holder reports the message it currently shows.
         */
        int messageId;

        public MessageViewHolder(View view, OnMessageClickListener listener) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.message_title);
            headlineView = (TextView) view.findViewById(R.id.message_headline);
            thumbView = (ImageView) view.findViewById(R.id.message_thumb_image);
            timeView = (TextView) view.findViewById(R.id.message_time);
            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            this.listener.onItemClick(this.messageId);
        }

    }
}
