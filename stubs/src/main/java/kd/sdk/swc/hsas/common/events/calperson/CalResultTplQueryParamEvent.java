// Stand-in for the sibling module's CalResultTplQueryParamEvent: the filters of the result-template query, to which an extension may add.
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class CalResultTplQueryParamEvent {

    private List<QFilter> filters;

    public CalResultTplQueryParamEvent(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }
}
