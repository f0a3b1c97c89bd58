/*
 * One business data entry for the salary-file request: every BizDataAddModel field plus the number
 * of the salary file it belongs to.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataSalaryFileMapModel extends BizDataAddModel implements Serializable {

    private static final long serialVersionUID = 7458752063750369000L;

    /**
     * Held as a String even though the example is all digits, so leading zeros survive.
     */
    @ApiParam(value = "薪资档案编码", required = true, example = "1751591815443759104")
    String salaryfilenumber;

    public String getSalaryfilenumber() {
        return salaryfilenumber;
    }

    public void setSalaryfilenumber(String salaryfilenumber) {
        this.salaryfilenumber = salaryfilenumber;
    }
}
