// Stand-in for the sibling module's PayStateEnum: payment states of a pay detail and of a calculation person.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1"),
    PREPAREPAY("2"),
    PAYING("3"),
    PAID("4"),
    PAYFAIL("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
