/*
 * Supplies the "bm" alias name, reports a custom logo, and sets the login view's background to a
 * fixed drawable instead of the text logo.
 */
package app.launcher.icon;

import app.core.App;

import com.fmlottery.app.R;

public class BmIconSwitcher extends IconSwitcher {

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
