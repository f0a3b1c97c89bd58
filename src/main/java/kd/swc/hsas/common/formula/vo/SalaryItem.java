package kd.swc.hsas.common.formula.vo;

import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * The salary item a formula computes: its name, unique code and result data type. The type is
 * given as a data type show type (for example "num") and kept as a DataTypeEnum.
 */
public class SalaryItem {

    private String name;
    private String uniquecode;
    private DataTypeEnum type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniquecode() {
        return uniquecode;
    }

    public void setUniquecode(String uniquecode) {
        this.uniquecode = uniquecode;
    }

    public DataTypeEnum getType() {
        return type;
    }

    /**
     * Takes a show type such as "num" rather than the enum, so this setter and getType differ in
     * type and do not form one bean property.
     */
    public void setType(String showType) {
        this.type = DataTypeEnum.getDataType(showType);
    }
}
