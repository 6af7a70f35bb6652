/*
 * Binds a list of transactions to transaction_row rows that show amount, date and type. The
 * adapter keeps a reference to the caller's list rather than its own copy, so rows the owner
 * appends appear after notifyDataSetChanged. The first entry TransactionListFragment adds is a
 * header made of label strings, and it is drawn like any other row.
 */
package com.welmenex.irib.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.market.model.Transaction;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

public final class TransactionAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Transaction> transactions;

    public TransactionAdapter(Context context, List<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return transactions != null ? transactions.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_row, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TransactionViewHolder.
        TransactionViewHolder viewHolder = (TransactionViewHolder) holder;
        Transaction transaction = transactions.get(position);
        // price is shown as text as stored; no formatting is applied.
        viewHolder.amountView.setText(transaction.price);
        viewHolder.dateView.setText(transaction.date);
        viewHolder.typeView.setText(transaction.type);
    }

    /**
     * Looks up the three text views once per row view, so binding only sets text.
     */
    public static final class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView amountView;
        TextView typeView;
        TextView dateView;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.transaction_amount);
            typeView = (TextView) itemView.findViewById(R.id.transaction_type);
            dateView = (TextView) itemView.findViewById(R.id.transaction_date);
        }
    }
}
