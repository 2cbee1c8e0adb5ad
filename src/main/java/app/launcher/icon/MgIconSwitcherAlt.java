package app.launcher.icon;

import app.core.App;

import com.fmlottery.app.R;

/**
 * Same behavior as MgIconSwitcher: "mg" name, logo enabled, ic_mg drawable.
 */
public class MgIconSwitcherAlt extends IconSwitcher{

    @Override
    public String getIconName() {
        return "mg";
    }

    @Override
    public boolean isLogoEnabled() {
        return true;
    }

    @Override
    public void applyLogo() {
        App.getActivity().findViewById(R.id.ic_login).setBackgroundResource(R.drawable.ic_mg);
    }
}
