/*
 * Implements the person extension point as a no-op: modifyPersonNumber ignores its parameter map
 * and changes nothing.
 */
package kd.swc.hsas.business.personhr;

import java.util.Map;

import kd.sdk.swc.hsas.business.extpoint.person.IPersonExtService;

/**
 * 人员档案业务实现
 * 
 *
 */
public class PersonExtService implements IPersonExtService {

    public PersonExtService() {}

    @Override
    public void modifyPersonNumber(Map<String, Object> param) {
        // 不需要做任何事情
    }
}
