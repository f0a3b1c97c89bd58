// Stand-in for the sibling module's salary parameter service: a parameter is a row of "hsbp_salaryparam"
// {paramkey, paramvalue} whose value is a JSON object.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {

    private SWCSalaryParameterServiceHelper() {
    }

    // An unset parameter gives an empty map.
    public static Map<String, Object> getSalaryParam(String paramKey) {
        DynamicObject param = new SWCDataServiceHelper("hsbp_salaryparam")
            .queryOriginalOne("id,paramkey,paramvalue", new QFilter[] {new QFilter("paramkey", "=", paramKey)});
        String value = param == null ? null : param.getString("paramvalue");
        if (value == null || value.trim().isEmpty()) {
            return new HashMap<>(0);
        }
        return JSON.parseObject(value);
    }
}
