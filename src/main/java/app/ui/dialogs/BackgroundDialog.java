package app.ui.dialogs;

import a.b.i0;
import a.p.b.c_2;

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

public class BackgroundDialog extends c_2
{
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public BackgroundDialog ( )
    {
    }

    @Override
    @i0 public View a( LayoutInflater inflater, @i0 ViewGroup container, @i0 Bundle savedInstanceState )
    {
        // requestFeature must run before the window's content is set, so it comes first, before
        // the view is built.
        H0().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        View view = inflater.inflate( R.layout.avatar_dialog, container, false );
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.masterViewPager);

        TabsPagerAdapter adapter = new TabsPagerAdapter(m());
        adapter.addFragment( Strings.getStringById(R.string.config_menu_bg), AvatarGridFragment.newInstance( "bg", this ) );
        viewPager.setAdapter( adapter );
        // Tabs take their titles from the adapter's pages, so the adapter is filled and attached
        // before setup.
        tabLayout.setupWithViewPager( viewPager );

        return view;
    }
}
