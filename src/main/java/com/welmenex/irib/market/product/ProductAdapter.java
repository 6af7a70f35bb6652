/*
 * Binds a list of ProductSummary objects to inflated product cards and reports a tapped card's
 * product to whatever implements ProductListener. The list is kept by reference, not copied, so
 * its owner adds rows to that same list and then calls notifyDataSetChanged. Each holder registers
 * itself as its card's click listener and looks its row up again at click time, so a tap still
 * matches the right product after rows move.
 */
package com.welmenex.irib.market.product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.ProductSummary;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

/**
 * Product cards: the thumbnail over the product's colour, its name, category and price. A tap goes
 * to the ProductListener with the card's thumbnail as the shared view.
 */
public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {

	// The card layouts; the grids are the one kind this app shows
	public enum CardType {
		GRID
	}

	public interface ProductListener {
		void openProduct(View holder, int productId, String productName, String productImage);
	}

	private final Context context;
	private final List<ProductSummary> products;
	private final ProductListener listener;

	public ProductAdapter(Context context, List<ProductSummary> products, ProductListener listener, CardType cardType) {
		this.context = context;
		this.products = products;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows rather than failing, so the adapter can be attached
		// before any data exists.
		return products != null ? products.size() : 0;
	}

	@Override
	public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_card_item, parent, false);
		return new ProductHolder(view);
	}

	@Override
	public void onBindViewHolder(ProductHolder holder, int position) {
		ProductSummary product = products.get(position);
		holder.title.setText(product.title);
		AppUtils.setTextOrHide(holder.category, product.category);
		holder.price.setText(product.isFree() ? context.getString(R.string.product_free)
				: product.priceText + " " + AppUtils.getCurrencyName(context));
		// placeholderColor is a colour resource id, and the coloured background fills the card
		// while Glide loads the image over it.
		holder.thumb.setBackgroundColor(context.getResources().getColor(product.placeholderColor));
		Glide.with(context).load(product.thumbUrl).into(holder.thumb);
	}

	final class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final ImageView thumb;
		final TextView title, category, price;

		ProductHolder(View view) {
			super(view);
			thumb = (ImageView) view.findViewById(R.id.product_thumb);
			title = (TextView) view.findViewById(R.id.product_title);
			category = (TextView) view.findViewById(R.id.product_category);
			price = (TextView) view.findViewById(R.id.product_price);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, not kept from binding; NO_POSITION comes while
			// the row is being removed or the data changed without a new layout, and such a tap is
			// dropped.
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) return;
			ProductSummary product = products.get(position);
			// The thumbnail view, not the whole card, is handed over so the listener can use it as
			// the shared element of the transition.
			listener.openProduct(thumb, product.id, product.title, product.thumbUrl);
		}
	}
}
