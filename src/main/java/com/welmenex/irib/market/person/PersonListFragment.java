/*
 * Shows a grid of person cards for one product, a search text or today's people, fetched from the
 * server one page at a time. onCreate reads the filter from the arguments and starts at page 1,
 * and onFragmentShown calls loadContent, which either rebinds the list already held or sends the
 * first request. Each response appends to persons and refreshes the adapter. The endless recycler
 * view calls shouldLoad and loadNextPage for later pages, gated by loading and lastPageReached.
 * Failures show a retry status fragment, mark the end of the list or show the empty notice, and a
 * tapped card opens PersonActivity.
 */
package com.welmenex.irib.market.person;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.model.Person;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonListFragment extends BaseFragment implements EndlessRecyclerView.Pager, LoadingStateListener, ApiRequest.ApiCallback, PersonCardAdapter.CardClickListener
{
	/**
	 * Set only by loadNextPage and cleared by every response or failure callback, so shouldLoad
	 * never lets a second scroll request start while a page is in flight.
	 */
	private boolean loading = false;
	private boolean lastPageReached = false;
	/**
	 * Remembered so that loadContent can show the empty notice again without a new request when
	 * the fragment is shown again with nothing loaded.
	 */
	private boolean emptyInfoShown;
	private boolean personToday;
	/**
	 * Sent as the "perpage" parameter of every page request.
	 */
	private int perPage = 24;
	/**
	 * Number of the last page asked for; onRetry sends it again unchanged, so a failed page is
	 * retried rather than skipped.
	 */
	private int page;
	private int productId;
	private String searchQuery;
	
	/**
	 * Created lazily in loadContent; bindAdapter hands it to the adapter and onResponse appends to
	 * it before calling notifyDataSetChanged.
	 */
	List<Person> persons;
	
	private EndlessRecyclerView recyclerView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
		recyclerView = (EndlessRecyclerView) view.findViewById(R.id.base_list);
		recyclerView.setHasFixedSize(true);
		// Columns are half the cards_span_count resource, with integer division: 4 gives 2 columns
		// and 5 also gives 2.
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.cards_span_count) / 2));
		initBaseViews(view);
		if (!ProfileHelper.isHighLevel(getActivity())) applyLowLevelProfile();
		// Registers this fragment as the pager, so the endless view asks shouldLoad and calls
		// loadNextPage as the user scrolls.
		recyclerView.setPager(this);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			// A missing key gives product 0, an empty search and no today filter; with no
			// arguments at all, searchQuery stays null, which loadPersons treats as no search.
			productId = arguments.getInt("productID", 0);
			searchQuery = arguments.getString("search", "");
			personToday = arguments.getBoolean("personToday", false);
		}
		page = 1;
	}
	
	@Override
	protected void onRefreshRequested()
	{
		// The list is cleared and paging starts again from page 1 before the new request; the end
		// and the empty notice of the old list are forgotten.
		page = 1;
		lastPageReached = false;
		emptyInfoShown = false;
		rootView.findViewById(R.id.list_empty_info).setVisibility(View.GONE);
		persons.clear();
		loadPersons(page, false);
	}
	
	@Override
	public void onRetry()
	{
		// Asks again for the page that could not be had.
		FragmentUtils.removeStatusFragment(getChildFragmentManager());
		loadPersons(page, true);
	}
	
	@Override
	public void onFragmentShown()
	{
		loadContent();
	}
	
	private void loadContent()
	{
		if (persons == null) persons = new ArrayList<Person>();
		
		// A list already loaded is rebound with no new request; its next pages come on scrolling.
		if (persons.size() > 0)
		{
			bindAdapter();
		}
		else
		{
			if (emptyInfoShown) showEmptyInfo();
			else
			{
				// The request goes out before the adapter is bound; onResponse calls
				// getAdapter().notifyDataSetChanged(), so the adapter must be set by the time a
				// response arrives.
				loadPersons(page, true);
				bindAdapter();
			}
		}
	}
	
	private void bindAdapter()
	{
		PersonCardAdapter adapter = new PersonCardAdapter(getContext(), persons, personToday, this);
		recyclerView.setAdapter(adapter);
	}
	
	private boolean showEmptyInfo()
	{
		// Without a view, nothing is shown and the flag stays false, so the next loadContent
		// requests the list again.
		if (getView() == null) return false;
		TextView text = (TextView) getView().findViewById(R.id.list_empty_info);
		text.setText(R.string.persons_empty_info);
		text.setVisibility(View.VISIBLE);
		emptyInfoShown = true;
		return true;
	}
	
	private void loadPersons(int p, boolean showProgress)
	{
		Map<String, String> post_params = new HashMap<String, String>();
		post_params.put("product", String.valueOf(productId));
		post_params.put("page", String.valueOf(p));
		post_params.put("perpage", String.valueOf(perPage));
		
		// A non-empty search wins over the today filter; "today" is sent only when there is no
		// search text.
		if (searchQuery != null && searchQuery.length() > 0) post_params.put("search", searchQuery);
		else if (personToday) post_params.put("today", "true");
		
		showLoading();
		// Request id 9 is passed with this fragment as the callback, so the result comes back to
		// onResponse, onConnectionError or onRequestFailed.
		new ApiRequest(getContext(), post_params, 9, this, false).execute(BetterActivity.getRequestTag(), showProgress, 30);
	}
	
	@Override
	public void onResponse(int requestId, JSONObject response)
	{
		// A response that arrives after detaching is dropped and nothing is appended.
		if (isDetached()) return;

		try
		{
			// A missing "list" array adds no one but still refreshes the adapter and clears
			// loading. If one entry fails to parse, the loop stops there and the people read
			// before it are kept.
			JSONArray personsJson = response.optJSONArray("list");
			if (personsJson != null)
			{
				for (int i = 0; i < personsJson.length(); i ++)
				{
					JSONObject personJson = personsJson.getJSONObject(i);
					
					Person person = new Person();
					person.loadFromJson(getContext().getApplicationContext(), personJson);
					persons.add(person);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		recyclerView.getAdapter().notifyDataSetChanged();
		loading = false;
		hideLoading();
	}

	@Override
	public boolean onConnectionError(int requestId)
	{
		// The status fragment goes into list_container with this fragment as its listener, and its
		// retry action leads to onRetry.
		FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);

		loading = false;
		hideLoading();
		return true;
	}
	
	@Override
	public boolean onRequestFailed(int requestId, boolean usedDiskCache)
	{
		loading = false;
		hideLoading();
		
		// With no disk cache, a refused page means the list has ended: after 30 people (a page of
		// 24 and one of 6) paging stops, and 0 people shows the empty notice.
		if (!usedDiskCache)
		{
			if (persons.size() == 0) showEmptyInfo();
			else lastPageReached = true;
		}
		
		// With a disk cache the list is not treated as ended; a status fragment is shown instead
		// and the return value reports the cache use.
		if (usedDiskCache)
		{
			FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
		}
		
		return usedDiskCache;
	}

	@Override
	public boolean shouldLoad()
	{
		// Paging stops for good once onRequestFailed has set lastPageReached, until
		// onRefreshRequested clears it.
		return !loading && !lastPageReached;
	}

	@Override
	public void loadNextPage()
	{
		loading = true;
		// Pre-increment: after page 1 the next request is for page 2, and page keeps that value
		// even if the request fails.
		loadPersons(++ page, true);
	}
	
	@Override
	public void onPersonClick(View view, int pid, String name, String image_url)
	{
		// The person's id, name and image URL go to PersonActivity as extras, and the tapped card
		// view is the shared element of the transition.
		Intent intent = new Intent(getContext(), PersonActivity.class);
		intent.putExtra("personID", pid);
		intent.putExtra("personName", name);
		intent.putExtra("personImage", image_url);

		android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, getString(R.string.transition_person_thumb_image));
		android.support.v4.app.ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
	}

}
