/* Stand-in for the host platform: the type of a bill, basedata or form entity, built from its metadata. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

    private final LocaleString displayName;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The table the records are kept in. */
    public String getAlias() {
        return "t_" + getName();
    }

    private String mainOrg;

    /** The field of the entity's main org, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
