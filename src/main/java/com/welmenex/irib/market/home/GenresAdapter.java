/*
 * Binds a list of Genre objects to RecyclerView rows, each showing the genre name, an optional
 * count and an icon. onCreateViewHolder builds a GenreHolder from the genres_row layout, and
 * onBindViewHolder fills it from the genre at that position. Taps reach the shared GenreListener
 * as the row's adapter position, which indexes the same list given to the constructor.
 */
package com.welmenex.irib.market.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Genre;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

/**
 * مدیریت فهرست ژانرهای برنامه
 *
 */
public final class GenresAdapter extends RecyclerView.Adapter {

	// مجموعه‌ی ژانرها
	private List<Genre> genres;

	// مخاطبی که قرار است رویداد کلیک بپذیرد
	private GenreListener listener;

	// نمونه‌ی LayoutInflater برای ساخت نماها

	private LayoutInflater inflater;

	// زمینه‌ی اصلی برنامه
	private Context context;

	public GenresAdapter(Context context, List<Genre> genres, GenreListener listener) {
		this.context = context;
		this.genres = genres;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}

	// <editor-fold desc="Tools">

	@Override
	public final int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows no rows instead of failing.
		return genres != null ? genres.size() : 0;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.genres_row, parent, false);
		// Every holder shares the one listener passed to the constructor.
		return new GenreHolder(view, listener);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
		GenreHolder holder = (GenreHolder) genericHolder;
		Genre genre = genres.get(position);
		holder.captionView.setText(genre.name);
		// AppUtils.setTextOrHide handles the count view, so a genre without a count need not leave
		// an empty label.
		AppUtils.setTextOrHide( holder.countView, genre.count);
		// The icon address is built from the genre id plus ".png", so each id maps to one image;
		// Glide loads it into the recycled view.
		com.bumptech.glide.Glide.with(context).load( "http://dl.streamhub.example/app/genres/" + genre.id + ".png").into( holder.iconView);
	}

	// </editor-fold>

	// <editor-fold desc="Holder">

	public static final class GenreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView captionView, countView;
		ImageView iconView;
		public GenreListener listener;

		public GenreHolder(View view, GenreListener listener) {
			super(view);
			countView = (TextView) view.findViewById(R.id.genre_count);
			captionView = (TextView) view.findViewById(R.id.genre_caption);
			iconView = (ImageView) view.findViewById(R.id.genre_icon);
			this.listener = listener;

			// Making the whole row clickable lets a tap anywhere in it reach onClick.
			view.setClickable(true);
			view.setOnClickListener(this);
		}

		@Override
		public final void onClick(View view) {
			// getAdapterPosition gives the row's current index in this adapter, which matches the
			// order of the genres list when the tap happens.
			listener.onGenreClick( getAdapterPosition());
		}
	}

	// </editor-fold>

	public interface GenreListener {

		/**
		 * زمانی که روی یک ژانر کلیک می‌شود.
		 *
		 * @param position نشانگر مکان مورد انتخاب شده
		 */
		void onGenreClick(int position);

	}
}
