/*
 * Shows the same title-less tabbed layout as the avatar picker, but with a single page. That page
 * is an AvatarGridFragment for the bg category, titled from a string resource and given this
 * dialog.
 */
package app.ui.dialogs;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import app.avatar.AvatarGridFragment;
import app.core.Strings;
import app.ui.gallery.TabsPagerAdapter;

import com.fmlottery.app.R;
import com.google.android.material.tabs.TabLayout;

public class BackgroundDialog extends DialogFragment
{
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public BackgroundDialog ( )
    {
    }

    @Override
    @Nullable public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        requireDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        View view = inflater.inflate( R.layout.avatar_dialog, container, false );
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.masterViewPager);

        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        // Reuses the avatar grid and layout, and only the category and tab label differ;
        // setupWithViewPager still builds the one tab from this title.
        adapter.addFragment( Strings.getStringById(R.string.config_menu_bg), AvatarGridFragment.newInstance( "bg", this ) );
        viewPager.setAdapter( adapter );
        tabLayout.setupWithViewPager( viewPager );

        return view;
    }
}
