/*
 * Binds a list of ResultLine entries into sorteos_row rows, writing the lottery name and its
 * first, second and third results into four text views. The list is kept as passed, and the rows
 * take no taps.
 */
package app.adapter.sorteos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.result.ResultLine;

import com.fmlottery.app.R;

import java.util.List;

/**
 * The draw results of a day, one row per lottery.
 */
public class SorteosAdapter extends RecyclerView.Adapter<SorteosAdapter.SorteoViewHolder> {
    /**
     * Read on every bind and count, so the caller owns any change to its contents.
     */
    public Context context;
    public List<ResultLine> sorteos;

    public class SorteoViewHolder extends RecyclerView.ViewHolder {
        public TextView lotteryView, firstView, secondView, thirdView;

        public SorteoViewHolder(View view) {
            super(view);
            lotteryView = view.findViewById(R.id.loteria);
            firstView = view.findViewById(R.id.primera);
            secondView = view.findViewById(R.id.segunda);
            thirdView = view.findViewById(R.id.tercera);
        }
    }

    public SorteosAdapter(Context context, List<ResultLine> sorteos) {
        this.context = context;
        this.sorteos = sorteos;
    }

    @Override
    public SorteoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context field, so the constructor must get a non-null context, unlike
        // RechargeAdapter, which uses the parent's context.
        return new SorteoViewHolder(LayoutInflater.from(context).inflate(R.layout.sorteos_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SorteoViewHolder holder, int position) {
        ResultLine line = sorteos.get(position);
        // Each getter's value goes straight to setText, with no formatting applied here.
        holder.lotteryView.setText(line.getLottery());
        holder.firstView.setText(line.getFirst());
        holder.secondView.setText(line.getSecond());
        holder.thirdView.setText(line.getThird());
    }

    @Override
    public int getItemCount() {
        return sorteos.size();
    }
}
