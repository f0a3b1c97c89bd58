// Stand-in for the host platform's main entity type, as EntityMetadataCache hands it out.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
