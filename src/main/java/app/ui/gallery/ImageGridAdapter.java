/*
 * Shows a grid of drawable resource ids, each loaded into its cell by Picasso, and reports cell
 * taps to an optional listener, passing the tapped resource id and its position. The constructor's
 * list replaces the empty default and is kept by reference.
 */
package app.ui.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View container;

        public ImageViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.image);
            container = v.findViewById(R.id.lyt_parent);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(View view, Integer resId, int pos);
    }

    public List<Integer> images = new ArrayList<>();
    public Context context;
    /**
     * Null until setListener is called; taps are ignored while it is null.
     */
    public OnImageClickListener listener;

    public ImageGridAdapter(Context context, List<Integer> images) {
        this.images = images;
        this.context = context;
    }

    public void setListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only this adapter's own holder type is bound; any other holder is left untouched.
        if(holder instanceof ImageViewHolder){
            ImageViewHolder view = (ImageViewHolder) holder;

            // Picasso unboxes the Integer as a resource id; into() also cancels any pending load
            // for the same ImageView, so a recycled cell does not end up showing an earlier item.
            Picasso.with(context).load(images.get(position)).into(view.imageView);

            // Each bind replaces the handler on the recycled container, so a tap reports this
            // bind's position and the id stored there.
            view.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(v, images.get(position), position);
                    }
                }
            });
        }
    }
}
