/*
 * Serializable holder of an export's column headers and query filters, both fixed at construction;
 * the getters return the same map and array, so callers share them.
 */
package kd.swc.hsas.business.cal.calreport.dto;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 计算明细导出参数：表头与查询条件
 */
public class CalDetailExportDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> headers;

    private final QFilter[] filters;

    public CalDetailExportDto(Map<String, String> headers, QFilter[] filters) {
        this.headers = headers;
        this.filters = filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
