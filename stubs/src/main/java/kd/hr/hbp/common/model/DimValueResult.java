// Stand-in for the sibling module's DimValueResult: the values of one permission dimension that a user may see.
package kd.hr.hbp.common.model;

import java.util.Set;

public class DimValueResult {

    private Set<String> dimValueIds;

    public DimValueResult(Set<String> dimValueIds) {
        this.dimValueIds = dimValueIds;
    }

    public Set<String> getDimValueIds() {
        return dimValueIds;
    }
}
