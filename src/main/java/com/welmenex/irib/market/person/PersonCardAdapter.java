/*
 * Binds a list of Person entries to cards in a RecyclerView. With showNumbers set, each item's
 * view type is its birthday parsed as an integer: 0 or an unparsable value gives the standard card
 * with the like count, any other value the alternate card labelled born today. Each holder keeps
 * the same list and forwards a tap with the photo view, personId, nameFa and photo to the
 * CardClickListener.
 */
package com.welmenex.irib.market.person;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Person;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

public final class PersonCardAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Person> cards;
    private boolean showNumbers;
    private CardClickListener listener;

    public PersonCardAdapter(Context context, List<Person> cards, boolean showNumbers,
                             CardClickListener listener) {
        this.context = context;
        this.cards = cards;
        this.showNumbers = showNumbers;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so no holders are created or bound.
        return cards != null ? cards.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate((viewType == 0) ? R.layout.person_card_item : R.layout.person_card_item_alt,
                        parent, false);

        // The holder gets the adapter's own list reference, so a tap reads the entry at the
        // holder's current position.
        return new CardViewHolder(itemView, listener, cards);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        CardViewHolder holder = (CardViewHolder) viewHolder;
        Person card = cards.get(position);

        holder.nameFa.setText(card.nameFa);
        holder.nameEn.setText(card.nameEn);

        // The holder's type is the value getItemViewType returned for this position, so the like
        // text appears only on standard cards.
        if (holder.getItemViewType() == 0)
            holder.likes.setText(card.likesText);
        else // Today's person
            holder.likes.setText(context.getString(R.string.person_born_today));

        holder.occupation.setText(card.occupation);

        try {
            Glide.with(context)
                 .load(card.photo)
                 .apply(AppUtils.profileImageOptions)
                 .into(holder.photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, a birthday of "3" gives type 3 and the alternate layout, while "" or "abc"
     * throws and gives 0. Each distinct nonzero value is its own type for view recycling, though
     * all of them share the alternate layout.
     */
    @Override
    public int getItemViewType(int position) {

        if (showNumbers) {

            try {
                return Integer.valueOf(cards.get(position).birthday);
            } catch (Exception e) {
                return 0;
            }

        } else {
            return 0;
        }
    }

    public interface CardClickListener {
        void onPersonClick(View photoView, int personId, String personName, String personImage);
    }

    public static final class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardClickListener listener;
        ImageView photoView;
        TextView nameFa, nameEn, likes, occupation;
        private List<Person> cards;

        public CardViewHolder(View v, CardClickListener listener, List<Person> cards) {
            super(v);

            this.cards = cards;

            photoView  = (ImageView) v.findViewById(R.id.person_photo);
            nameFa     = (TextView)  v.findViewById(R.id.person_name_fa);
            nameEn     = (TextView)  v.findViewById(R.id.person_name_en);
            likes      = (TextView)  v.findViewById(R.id.person_likes);
            occupation = (TextView)  v.findViewById(R.id.person_occupation);

            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the item's current place in the list, which the lookup into
            // the shared list relies on.
            Person card = cards.get(getAdapterPosition());
            listener.onPersonClick(photoView, card.personId, card.nameFa, card.photo);
        }
    }
}
