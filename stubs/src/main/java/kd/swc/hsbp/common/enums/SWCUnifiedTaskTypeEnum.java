// Stand-in for the sibling module's SWCUnifiedTaskTypeEnum: names of the shared thread pools that tasks are submitted to.
package kd.swc.hsbp.common.enums;

public enum SWCUnifiedTaskTypeEnum {
    SWC_HSAS_PERSONSYNCTHREADPOOL("swc_hsas_personsyncthreadpool"),
    SWC_GENBIZDATATHREADPOOL("swc_genbizdatathreadpool");

    private final String key;

    SWCUnifiedTaskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
