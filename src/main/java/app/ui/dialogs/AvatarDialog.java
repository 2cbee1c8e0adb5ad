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
import app.ui.gallery.TabsPagerAdapter;

import com.fmlottery.app.R;
import com.google.android.material.tabs.TabLayout;

public class AvatarDialog extends c_2
{
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public AvatarDialog ( )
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
        // The tab order follows insertion order. Each grid is keyed by its category string and
        // gets this dialog as its owner.
        adapter.addFragment( "Hombre", AvatarGridFragment.newInstance( "boy", this ) );
        adapter.addFragment( "Mujer", AvatarGridFragment.newInstance( "girl", this ) );
        adapter.addFragment( "Animal", AvatarGridFragment.newInstance( "animal", this ) );
        viewPager.setAdapter( adapter );
        // Tabs take their titles from the adapter's pages, so the adapter is filled and attached
        // before setup.
        tabLayout.setupWithViewPager( viewPager );

        return view;
    }
}
