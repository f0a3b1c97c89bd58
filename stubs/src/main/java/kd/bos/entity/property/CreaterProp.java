// Stand-in for the host platform's CreaterProp: a reference to the user that the platform sets on save.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {

    public CreaterProp() {
        setBaseEntityId("bos_user");
    }
}
