package app.launcher.icon;

import app.core.App;

import com.fmlottery.app.R;

/**
 * Fixed "mg" icon name with the logo always enabled, drawn from ic_mg.
 */
public class MgIconSwitcher extends IconSwitcher{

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
