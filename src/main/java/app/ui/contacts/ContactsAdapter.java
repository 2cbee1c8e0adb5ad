/*
 * Shows each Contact in the given list as a row with its name and reports row taps to an optional
 * listener, passing the tapped contact and its position. The list is kept by reference, so changes
 * to it appear once the adapter is notified.
 */
package app.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Contact;

import com.fmlottery.app.R;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public View container;

        public ContactViewHolder(View v) {
            super(v);
            // Views are looked up once per holder, so binding only sets the text and the click
            // handler.
            nameView = v.findViewById(R.id.nombre);
            container = v.findViewById(R.id.lyt_parent);
        }
    }

    public interface OnContactClickListener {
        void onContactClick(View view, Contact obj, int pos);
    }

    public List<Contact> contacts;
    public Context context;
    /**
     * Null until setListener is called; taps are ignored while it is null.
     */
    public OnContactClickListener listener;

    public ContactsAdapter(Context context, List<Contact> contacts) {
        this.contacts = contacts;
        this.context = context;
    }

    public void setListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactos_row, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only this adapter's own holder type is bound; any other holder is left untouched.
        if(holder instanceof ContactViewHolder){
            ContactViewHolder view = (ContactViewHolder) holder;
            Contact contact = contacts.get(position);

            view.nameView.setText(contact.getName());
            // Holders are recycled across positions, so each bind replaces the previous click
            // handler; on a tap it reads the list again at the position captured for this bind.
            view.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onContactClick(v, contacts.get(position), position);
                    }
                }
            });
        }
    }
}
