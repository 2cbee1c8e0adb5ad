// Stand-in for the AliasChanger library (not served): enables one launcher activity-alias and disables the others.
package lib.alias.changer;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AliasChanger {

    private final Context context;
    private final String activeAlias;
    private final List<String> disabledAliases;
    private final String packageName;

    private AliasChanger(Builder builder) {
        context = builder.context;
        activeAlias = builder.activeAlias;
        disabledAliases = builder.disabledAliases;
        packageName = builder.packageName != null ? builder.packageName : builder.context.getPackageName();
    }

    // The active alias is enabled first, so the app always keeps a launcher entry; the list of
    // aliases to disable may contain the active one, which is skipped.
    public void apply() {
        PackageManager pm = context.getPackageManager();
        if (activeAlias != null) {
            pm.setComponentEnabledSetting(new ComponentName(packageName, activeAlias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        for (String alias : disabledAliases) {
            if (alias == null || alias.equals(activeAlias)) {
                continue;
            }
            pm.setComponentEnabledSetting(new ComponentName(packageName, alias),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static class Builder {

        private final Context context;
        private String activeAlias;
        private List<String> disabledAliases = new ArrayList<String>();
        private String packageName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setActiveAlias(String alias) {
            activeAlias = alias;
            return this;
        }

        public Builder setDisabledAliases(List<String> aliases) {
            disabledAliases = aliases != null ? new ArrayList<String>(aliases) : new ArrayList<String>();
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public AliasChanger build() {
            return new AliasChanger(this);
        }
    }
}
