// Stand-in for the sibling module's report show-node helper: the nodes of a report are rows of "hsbp_rptshownode"
// {rptformid, fieldkey, queryfield, morefilter}.
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class RptShowNodeHelper {

    private RptShowNodeHelper() {
    }

    // Field key -> node.
    public static Map<String, RptShowNodeVo> queryRptShowNodeMap(String rptFormId) {
        Map<String, RptShowNodeVo> nodes = new LinkedHashMap<>(16);
        for (DynamicObject row : nodeRows(rptFormId)) {
            nodes.put(row.getString("fieldkey"), toVo(row));
        }
        return nodes;
    }

    public static List<RptShowNodeVo> getMoreFilterNodes(String rptFormId) {
        List<RptShowNodeVo> nodes = new ArrayList<>(8);
        for (DynamicObject row : nodeRows(rptFormId)) {
            if (Values.toBool(row.get("morefilter"))) {
                nodes.add(toVo(row));
            }
        }
        return nodes;
    }

    private static RptShowNodeVo toVo(DynamicObject row) {
        RptShowNodeVo node = new RptShowNodeVo();
        node.setQueryField(row.getString("queryfield"));
        return node;
    }

    private static List<DynamicObject> nodeRows(String rptFormId) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject row : DataStore.rows("hsbp_rptshownode")) {
            if (rptFormId != null && rptFormId.equals(row.getString("rptformid"))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
