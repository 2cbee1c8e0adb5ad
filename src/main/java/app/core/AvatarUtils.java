/*
 * Lists drawable ids for the header pictures: a fixed list of four backgrounds, and avatars found
 * by name at runtime.
 */
package app.core;

import android.content.Context;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pictures the seller can pick for the drawer header.
 */
public class AvatarUtils {

    public static List<Integer> getAvatarBackgrounds(Context context) {
        return new ArrayList<>(Arrays.asList(R.drawable.bg01, R.drawable.bg02, R.drawable.bg03, R.drawable.bg04));
    }

    /**
     * The avatars of a category ("boy", "girl", "animal"): the drawables boy01, boy02... in order.
     */
    public static List<Integer> getAvatars(Context context, String category) {
        List<Integer> avatars = new ArrayList<>();
        int id;
        // For category boy the first lookup is boy01. The loop stops at the first number with no
        // drawable, where getIdentifier gives 0, so with boy01, boy02 and boy04 only two ids are
        // returned.
        while ((id = context.getResources().getIdentifier(String.format("%s%02d", category, avatars.size() + 1),
                "drawable", context.getPackageName())) != 0) {
            avatars.add(id);
        }
        return avatars;
    }
}
