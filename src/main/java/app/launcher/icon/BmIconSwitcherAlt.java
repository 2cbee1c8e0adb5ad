/*
 * Supplies the "bm" alias name and the custom logo flag, and puts the same fixed drawable on the
 * login view's background.
 */
package app.launcher.icon;

import app.core.App;

import com.fmlottery.app.R;

public class BmIconSwitcherAlt extends IconSwitcher {

    @Override
    public String getIconName() {
        return "bm";
    }

    @Override
    public boolean isLogoEnabled() {
        return true;
    }

    @Override
    public void applyLogo() {
        App.getActivity().findViewById(R.id.ic_login).setBackgroundResource(R.drawable.ic_bm);
    }
}
