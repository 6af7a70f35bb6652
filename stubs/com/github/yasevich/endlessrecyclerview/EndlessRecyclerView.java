// Stand-in for yasevich's EndlessRecyclerView (not served here): a RecyclerView that asks its pager
// for the next page when it is scrolled to its last item while the pager allows it.
package com.github.yasevich.endlessrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class EndlessRecyclerView extends RecyclerView {

    /** The list's source of pages. */
    public interface Pager {
        /** Whether a next page may be loaded now (none is loading and the end is not reached). */
        boolean shouldLoad();

        /** Loads the next page and adds it to the adapter. */
        void loadNextPage();
    }

    private Pager pager;

    public EndlessRecyclerView(Context context) {
        this(context, null);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a scroll counts, not the layout pass that reports (0, 0).
                if (dx != 0 || dy != 0) checkEnd();
            }
        });
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    private void checkEnd() {
        Adapter adapter = getAdapter();
        if (pager == null || adapter == null || !(getLayoutManager() instanceof LinearLayoutManager)) return;
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (last >= adapter.getItemCount() - 1 && pager.shouldLoad()) pager.loadNextPage();
    }
}
