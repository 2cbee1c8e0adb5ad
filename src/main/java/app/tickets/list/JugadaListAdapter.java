/*
 * Binds each Bet in the shared AppState list to a recycled row that shows its combination, number,
 * amount and lottery.
 */
package app.tickets.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.avatar.AppState;
import app.lottery.client.model.entity.Bet;

import com.fmlottery.app.R;

/**
 * Adapter over the shared AppState.jugadas list. It reads that list on every call, so changes appear
 * once the adapter is notified.
 */
public class JugadaListAdapter extends BaseAdapter {

    @Override
    public int	getCount() {
        // A null list is treated as empty, so the list view shows no rows rather than throwing.
        if (AppState.jugadas == null || AppState.jugadas.size() == 0) {
            return 0;
        }
        return AppState.jugadas.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes the shared list directly, so position must be below the count the adapter last
        // reported.
        return AppState.jugadas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it moves whenever the list is reordered or shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Bet item = AppState.jugadas.get(position);

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflates through AppState.activity rather than the parent's context, so that field
            // must be set before the first row is drawn.
            LayoutInflater inflater = LayoutInflater.from(AppState.activity);
            convertView = inflater.inflate(R.layout.ticketjugadas_row, parent, false);

            holder.combinacion = (TextView) convertView.findViewById(R.id.combinacion);
            holder.numero = (TextView) convertView.findViewById(R.id.numero);
            holder.loteria = (TextView) convertView.findViewById(R.id.loteria);
            holder.monto = (TextView) convertView.findViewById(R.id.monto);

            // Stores the holder on the view so a recycled row skips the four findViewById lookups.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.combinacion.setText(item.getCombinacion());
        holder.numero.setText(item.getNumero());
        holder.monto.setText(item.getMonto());
        holder.loteria.setText(item.getLoteria());

        return convertView;
    }

    /**
     * Holds the four text views of a row so that rebinding only sets their text.
     */
    public class ViewHolder {
        public TextView combinacion;
        public TextView numero;
        public TextView monto;
        public TextView loteria;
    }
}
