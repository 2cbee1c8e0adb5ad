/*
 * Binds Ticket rows in a RecyclerView. Each row shows an icon chosen by delivery type, the ticket
 * number, time and amount, and either the highlight text in bold or the status in normal weight,
 * and it reports taps to an optional listener. The constructor keeps the caller's list by
 * reference, so changes to that list show once the adapter is notified.
 */
package app.tickets.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ticket.Ticket;

import com.mikepenz.iconics.IconicsDrawable;

import com.fmlottery.app.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;
import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Ticket> items = new ArrayList<>();

    public Context context;
    public OnTicketClickListener listener;

    public void setListener(OnTicketClickListener listener) { this.listener = listener; }

    public TicketAdapter(Context context, List<Ticket> items) {
        this.items = items;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // The row count is the list size, so the list passed to the constructor must not be null.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tickets_row, parent, false);
        return new TicketViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates TicketViewHolder, and this check casts only when the
        // holder is of that type.
        if (holder instanceof TicketViewHolder) {
            TicketViewHolder viewHolder = (TicketViewHolder) holder;
            Ticket ticket = items.get(position);

            // The string literal is compared with the ticket value, so a null delivery type does
            // not throw. For example, "none" gets a gray external-link icon, "whatsapp" a dark
            // gray WhatsApp icon, and null or any other value a gray print icon.
            if ("none".equals(ticket.getDeliveryType()))
            {
                viewHolder.typeIcon.setBackground( new IconicsDrawable(context, FontAwesome.Icon.faw_external_link_alt).color(Color.GRAY).actionBar());
            }
            else if ("whatsapp".equals(ticket.getDeliveryType()))
            {
                viewHolder.typeIcon.setBackground(new IconicsDrawable(context, FontAwesome.Icon.faw_whatsapp).color(Color.DKGRAY).actionBar());
            }
            else
            {
                viewHolder.typeIcon.setBackground(new IconicsDrawable(context, FontAwesome.Icon.faw_print).color(Color.GRAY).actionBar());
            }

            viewHolder.ticketText.setText(ticket.getTicketNumber());
            viewHolder.horaText.setText(ticket.getHora());
            viewHolder.montoText.setText(ticket.getMonto());

            // Both branches set the text and the typeface because holders are reused: without the
            // NORMAL branch, a row last bound to a highlighted ticket would stay bold.
            if (ticket.isHighlighted())
            {
                viewHolder.estatusText.setText(ticket.getHighlightText());
                viewHolder.ticketText.setTypeface(null, Typeface.BOLD);
                viewHolder.estatusText.setTypeface(null, Typeface.BOLD);
            }
            else
            {
                viewHolder.estatusText.setText(ticket.getEstatus());
                viewHolder.ticketText.setTypeface(null, Typeface.NORMAL);
                viewHolder.estatusText.setTypeface(null, Typeface.NORMAL);
            }

            // pass clicks on the row to the listener
            viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the tap happens, so rows bound before setListener
                    // was called still report clicks.
                    if (listener != null) {
                        // position was captured at bind time, so the tap resolves to whatever
                        // ticket sits at that index in items when it occurs.
                        listener.onTicketClick(v, items.get(position), position);
                    }
                }
            });

        }
    }

    public class TicketViewHolder extends RecyclerView.ViewHolder {

        public ImageView typeIcon;
        public TextView ticketText;
        public TextView horaText;
        public TextView montoText;
        public TextView estatusText;
        public View parentLayout;

        /**
         * Each view is looked up once per holder, and every id must exist in tickets_row.
         */
        public TicketViewHolder(View view) {
            super(view);
            typeIcon = view.findViewById(R.id.type);
            ticketText = view.findViewById(R.id.ticket);
            horaText = view.findViewById(R.id.hora);
            montoText = view.findViewById(R.id.monto);
            estatusText = view.findViewById(R.id.estatus);
            parentLayout = view.findViewById(R.id.lyt_parent);
        }
    }

    /**
     * Receives the tapped row view, the ticket at that row and its position in the adapter's list.
     */
    public interface OnTicketClickListener {
        void onTicketClick(View view, Ticket ticket, int position);
    }
}
