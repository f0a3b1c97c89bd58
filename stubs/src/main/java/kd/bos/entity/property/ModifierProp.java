// Stand-in for the host platform's ModifierProp: a reference to the user that the platform sets on save.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {

    public ModifierProp() {
        setBaseEntityId("bos_user");
    }
}
