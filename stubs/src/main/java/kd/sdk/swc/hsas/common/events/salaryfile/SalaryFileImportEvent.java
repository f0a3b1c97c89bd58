// Stand-in for the sibling module's SalaryFileImportEvent: the entities and fields of a salary-file import, which an extension may change.
package kd.sdk.swc.hsas.common.events.salaryfile;

import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

public class SalaryFileImportEvent {

    private ImportEntityRel importEntityRel;

    public SalaryFileImportEvent(ImportEntityRel importEntityRel) {
        this.importEntityRel = importEntityRel;
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }

    public void setImportEntityRel(ImportEntityRel importEntityRel) {
        this.importEntityRel = importEntityRel;
    }
}
