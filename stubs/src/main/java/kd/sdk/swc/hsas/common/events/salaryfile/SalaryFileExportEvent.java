// Stand-in for the sibling module's SalaryFileExportEvent: the entities and fields of a salary-file export, which an extension may change.
package kd.sdk.swc.hsas.common.events.salaryfile;

import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

public class SalaryFileExportEvent {

    private ImportEntityRel importEntityRel;

    public SalaryFileExportEvent(ImportEntityRel importEntityRel) {
        this.importEntityRel = importEntityRel;
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }

    public void setImportEntityRel(ImportEntityRel importEntityRel) {
        this.importEntityRel = importEntityRel;
    }
}
