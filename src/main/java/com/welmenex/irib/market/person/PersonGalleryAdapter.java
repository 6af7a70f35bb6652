/*
 * Shows a list of photo URL strings, one image view per item loaded with Glide, and passes the
 * string of a tapped item to a PhotoClickListener. Holders share the adapter's list reference, so
 * a tap reads the entry at the holder's current position.
 */
package com.welmenex.irib.market.person;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

public final class PersonGalleryAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<String> photos;
    private PhotoClickListener listener;

    public PersonGalleryAdapter(Context context, List<String> photos, PhotoClickListener listener) {
        this.context = context;
        this.photos = photos;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return photos != null ? photos.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.person_gallery_photo, parent, false);

        return new PhotoViewHolder(itemView, listener, photos);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        String photoUrl = photos.get(position);

        // Any exception from Glide is printed and swallowed, leaving that cell without a new
        // image.
        try {
            Glide.with(context)
                 .load(photoUrl)
                 .into(holder.photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PhotoClickListener {
        void onPhotoClick(String thumb);
    }

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public PhotoClickListener listener;
        ImageView photoView;
        private List<String> photos;

        public PhotoViewHolder(View v, PhotoClickListener listener, List<String> photos) {
            super(v);

            this.photos = photos;
            photoView = (ImageView) v.findViewById(R.id.person_photo);

            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The argument is the full list entry for the tapped position, the same string loaded
            // into the cell.
            listener.onPhotoClick(photos.get(getAdapterPosition()));
        }
    }
}
