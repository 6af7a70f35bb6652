/*
 * Shows locally stored pull messages as a vertical list and opens a detail screen when one is
 * tapped. onCreateView builds the list view, then onActivityCreated fills it from the "messages"
 * table and starts a background sync. Each time the fragment is shown, the list is reloaded from
 * the table. The adapter reports taps back through onItemClick with the tapped message's id.
 */
package com.welmenex.service.pull.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.AppBootstrap;
import com.welmenex.irib.App;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.service.pull.PullSyncJob;
import com.welmenex.service.pull.db.MessagesDatabase;

/**
 * Passing this fragment to each adapter it creates lets taps on rows come back to onItemClick.
 */
public final class MessageListFragment extends BaseFragment implements MessagesAdapter.OnMessageClickListener {
    private RecyclerView recyclerView;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMessages();
        // The sync starts after the list has been loaded, so rows it stores appear only on a later
        // loadMessages call, such as the one in onFragmentShown.
        new PullSyncJob(AppBootstrap.getServiceId(), App.getVersionCode()).startSync(this.getActivity().getApplicationContext());

        this.hideLoading();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.base_list);
        // A fixed size lets RecyclerView skip re-measuring itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        this.initBaseViews(view);
        // Devices whose profile is not high level get the reduced presentation.
        if (!ProfileHelper.isHighLevel(getActivity()))
            applyLowLevelProfile();
        return view;
    }

    @Override
    public final void onFragmentShown() {
        super.onFragmentShown();
        this.loadMessages();
    }

    @Override
    public final void onItemClick(int messageId) {
        Intent intent = new Intent(this.getActivity(), MessageActivity.class);
        // The id is passed to MessageActivity as an int extra under the key "messageId".
        intent.putExtra("messageId", messageId);
        this.startActivity(intent);
    }

    private void loadMessages() {
        // Latest 100 messages, newest first
        MessagesDatabase messagesDatabase = MessagesDatabase.getInstance(this.getContext());
        // The shared instance's database field is set to a readable handle before it is queried.
        messagesDatabase.database = messagesDatabase.getReadableDatabase();
        Cursor cursor = messagesDatabase.database.query("messages",
                new String[]{"_id", "message_id", "title", "headline", "thumb", "receive_time", "message_read"}, null,
                null, null, null, "_id DESC", "100");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        messagesDatabase.closeDatabase();
        // Each load installs a new adapter, so the whole list is rebound every time.
        recyclerView.setAdapter(new MessagesAdapter(this.getContext(), cursor, this));
        // With zero rows the empty-list message is shown; once rows are stored it is hidden again.
        boolean isEmpty = cursor.getCount() <= 0;
        AppUtils.setTextById(getView(), R.id.list_empty_info, isEmpty ? getString(R.string.message_list_empty) : null);
    }

}
