/*
 * Supplies the default alias name and reports no custom logo, but still sets the login view's
 * background to the text logo built from the saved company name.
 */
package app.launcher.icon;

import app.core.App;

import com.fmlottery.app.R;

public class DefaultIconSwitcher extends IconSwitcher {

    @Override
    public String getIconName() {
        return "ic_app_default";
    }

    @Override
    public boolean isLogoEnabled() {
        return false;
    }

    @Override
    public void applyLogo() {
        App.getActivity().findViewById(R.id.ic_login).setBackground(createLogoDrawable());
    }
}
