/*
 * Shows a three-column grid of image resource ids chosen by mode and, when one is tapped, closes
 * the owning dialog and saves the chosen string resource on Seller. newInstance stores mode and
 * dialog in fields that onCreateView reads, so both must be set before the view is built. The list
 * is loaded each time the view is built, and the click handler looks up the tapped position in
 * that same list.
 */
package app.avatar;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.AvatarUtils;
import app.decoration.GridSpacingDecoration;
import app.model.Seller;
import app.ui.gallery.ImageGridAdapter;
import app.util.Dimens;
import app.util.DeviceUtils;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Three-column grid of resource ids. Mode "bg" fills it with avatar backgrounds. Any other mode
 * fills it with the avatars of that category.
 */
public class AvatarGridFragment extends Fragment {

    public ImageGridAdapter adapter;
    public RecyclerView recyclerView;
    public androidx.fragment.app.DialogFragment dialog;
    public List<Integer> items;

    /**
     * Defaults to an empty string so the equals checks never run on null; an empty mode takes the
     * category branch with an empty category.
     */
    public String mode = "";

    /**
     * mode and dialog are set as plain fields, not as fragment arguments.
     */
    public static AvatarGridFragment newInstance(String mode, androidx.fragment.app.DialogFragment dialog) {
        AvatarGridFragment f = new AvatarGridFragment();
        f.mode = mode;
        f.dialog = dialog;
        return f;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.avatar_grid, container, false);
        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(App.getActivity(), 3));
        // Three spans to match the layout manager, with 2dp of spacing converted to pixels for the
        // current screen density.
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, Dimens.dpToPx(getActivity(), 2), true));
        recyclerView.setHasFixedSize(true);
        items = new ArrayList<>();

        if (mode.equals("bg")) {
            items = AvatarUtils.getAvatarBackgrounds(App.getActivity());
        } else {
            items = AvatarUtils.getAvatars(App.getActivity(), mode);
        }

        // The adapter gets the same list that the click handler indexes, so a position it reports
        // maps straight to a resource id in items.
        adapter = new ImageGridAdapter(App.getActivity(), items);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new ImageGridAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(View view, Integer resId, int pos) {
                // The dialog is dismissed before the choice is saved, whichever mode is active.
                dialog.dismiss();
                if (mode.equals("bg")) {
                    // The tapped id names a string resource; its text goes through
                    // DeviceUtils.extractHost before it is stored as the profile background.
                    Seller.setProfileBg(DeviceUtils.extractHost(getResources().getString(items.get(pos))));
                } else {
                    Seller.setAvatar(DeviceUtils.extractHost(getResources().getString(items.get(pos))));
                }
            }
        });

        return root;
    }
}
