/*
 * Shows a list of CarrierSales as grid cells, each with the carrier's icon and name from
 * grid_item_layout, and passes a tap on a cell to a single registered OnCarrierClickListener,
 * along with the tapped view, the carrier and its position. The adapter keeps the list object the
 * caller passed, so it shows whatever that list holds when each row is bound.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.CarrierSales;

import com.fmlottery.app.R;

import java.util.List;

/**
 * The carriers of the recharge screen as a grid; a tap starts a recharge with that carrier.
 */
public class CarrierAdapter extends RecyclerView.Adapter<CarrierAdapter.CarrierViewHolder> {
    public Context context;
    public List<CarrierSales> carriers;
    /**
     * Null until setOnCarrierClickListener is called, and taps before that are ignored by the null
     * check in onBindViewHolder.
     */
    public OnCarrierClickListener listener;

    public interface OnCarrierClickListener {
        void onCarrierClick(View v, CarrierSales carrier, int position);
    }

    public class CarrierViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;

        public CarrierViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            nameView = view.findViewById(R.id.text);
        }
    }

    public CarrierAdapter(Context context, List<CarrierSales> carriers) {
        this.context = context;
        this.carriers = carriers;
    }

    public void setOnCarrierClickListener(OnCarrierClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CarrierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor, so that context must be non-null.
        return new CarrierViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(CarrierViewHolder holder, final int position) {
        // carrier and position are captured when the row is bound, so a tap reports these bound
        // values and does not look them up again.
        final CarrierSales carrier = carriers.get(position);
        holder.imageView.setImageResource(carrier.getIconRes());
        holder.nameView.setText(carrier.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCarrierClick(v, carrier, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return carriers.size();
    }
}
