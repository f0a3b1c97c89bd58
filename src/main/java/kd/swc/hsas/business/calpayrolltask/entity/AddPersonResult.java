/*
 * Result of adding persons to a payroll task: a correlation id, a message and the added person
 * ids. All three are final and set once by the constructor, though the list is stored as passed,
 * so its contents can still change.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 核算任务添加人员的结果
 */
public class AddPersonResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String unionId;

    private final String message;

    private final List<Long> personIdList;

    public AddPersonResult(String unionId, String message, List<Long> personIdList) {
        this.unionId = unionId;
        this.message = message;
        this.personIdList = personIdList;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getMessage() {
        return message;
    }

    public List<Long> getPersonIdList() {
        return personIdList;
    }
}
