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
}
