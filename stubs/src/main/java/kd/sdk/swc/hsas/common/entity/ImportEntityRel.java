// Stand-in for the sibling module's ImportEntityRel: the main entity of an import or export with the child entities read from the same rows.
package kd.sdk.swc.hsas.common.entity;

import java.util.List;

public class ImportEntityRel {

    private ImportEntity mainEntity;
    private List<ImportEntity> otherEntities;
    private boolean combined;

    public ImportEntityRel(ImportEntity mainEntity, List<ImportEntity> otherEntities, boolean combined) {
        this.mainEntity = mainEntity;
        this.otherEntities = otherEntities;
        this.combined = combined;
    }

    public ImportEntity getMainEntity() {
        return mainEntity;
    }

    public List<ImportEntity> getOtherEntities() {
        return otherEntities;
    }

    public boolean isCombined() {
        return combined;
    }
}
