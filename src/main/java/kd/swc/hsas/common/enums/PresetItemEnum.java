/*
 * Describes the fixed leading columns of a migration import template. Each constant carries an
 * item id, whether the column must be filled, and a data type id, and it yields a localized
 * caption. getImportColumnName builds the header text from getItemName and appends the date
 * pattern for date-typed columns. getPresetItemEnumMap indexes the constants by item id in
 * declaration order, which here is ascending id order.
 */
package kd.swc.hsas.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The fixed columns of a migration (import task) template. Ids 1-11 and 16 are the columns of a
 * history-data import, ids 12-15 those of a common or add-person import. Data type ids: 1030 text,
 * 1050 date.
 */
public enum PresetItemEnum {

    /**
     * Constants are declared in ascending item id, and getPresetItemEnumMap iterates in
     * declaration order, so a constant inserted out of sequence changes the map's iteration order.
     */
    CALTASK(1L, false, 1030L),
    PAYROLLGROUP(2L, true, 1030L),
    PAYROLLSCENE(3L, false, 1030L),
    CALPERIOD_TYPE(4L, true, 1030L),
    CALPERIOD(5L, true, 1030L),
    PAYTIME(6L, false, 1050L),
    EMP_NUMBER(7L, true, 1030L),
    NAME(8L, true, 1030L),
    SALARYFILE_NUMBER(9L, false, 1030L),
    ADMINORG(10L, false, 1030L),
    EMPGROUP(11L, false, 1030L),
    /**
     * The common-and-add variants share captions with their history-import counterparts but are
     * all required, whereas SALARYFILE_NUMBER in a history import is optional.
     */
    CALTASK_COMMON_AND_ADD(12L, true, 1030L),
    EMP_NUMBER_COMMON_AND_ADD(13L, true, 1030L),
    NAME_COMMON_AND_ADD(14L, true, 1030L),
    SALARYFILE_NUMBER_COMMON_AND_ADD(15L, true, 1030L),
    WORKSTARTDATE(16L, false, 1050L);

    private static final String PROJECT = "swc-hsas-common";

    private final Long itemId;
    private final boolean require;
    private final Long dataTypeId;

    PresetItemEnum(Long itemId, boolean require, Long dataTypeId) {
        this.itemId = itemId;
        this.require = require;
        this.dataTypeId = dataTypeId;
    }

    public Long getItemId() {
        return itemId;
    }

    public boolean isRequire() {
        return require;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public String getItemName() {
        // Paired constants fall through to one resource key, so CALTASK and CALTASK_COMMON_AND_ADD
        // show the same caption. The default branch serves WORKSTARTDATE, the only constant
        // without a case, so a constant added later without its own case would also be captioned
        // as the work start date.
        switch (this) {
            case CALTASK:
            case CALTASK_COMMON_AND_ADD:
                return ResManager.loadKDString("薪资核算任务", "PresetItemEnum_0", PROJECT);
            case PAYROLLGROUP:
                return ResManager.loadKDString("薪资核算组", "PresetItemEnum_1", PROJECT);
            case PAYROLLSCENE:
                return ResManager.loadKDString("薪资核算场景", "PresetItemEnum_2", PROJECT);
            case CALPERIOD_TYPE:
                return ResManager.loadKDString("核算周期类型", "PresetItemEnum_3", PROJECT);
            case CALPERIOD:
                return ResManager.loadKDString("核算周期", "PresetItemEnum_4", PROJECT);
            case PAYTIME:
                return ResManager.loadKDString("支付日期", "PresetItemEnum_5", PROJECT);
            case EMP_NUMBER:
            case EMP_NUMBER_COMMON_AND_ADD:
                return ResManager.loadKDString("工号", "PresetItemEnum_6", PROJECT);
            case NAME:
            case NAME_COMMON_AND_ADD:
                return ResManager.loadKDString("姓名", "PresetItemEnum_7", PROJECT);
            case SALARYFILE_NUMBER:
            case SALARYFILE_NUMBER_COMMON_AND_ADD:
                return ResManager.loadKDString("薪资档案编号", "PresetItemEnum_8", PROJECT);
            case ADMINORG:
                return ResManager.loadKDString("挂靠行政组织", "PresetItemEnum_9", PROJECT);
            case EMPGROUP:
                return ResManager.loadKDString("计薪人员组", "PresetItemEnum_10", PROJECT);
            default:
                return ResManager.loadKDString("参加工作日期", "PresetItemEnum_11", PROJECT);
        }
    }

    /**
     * The caption of the column in the import file: the item name, with the expected format for
     * date columns.
     */
    public String getImportColumnName() {
        // dataTypeId is a Long, so this comparison unboxes it. For PAYTIME (1050) the caption
        // becomes the pay date name followed by (yyyy-MM-dd), while for a text column such as NAME
        // (1030) it is the bare name.
        if (dataTypeId == 1050L) {
            return getItemName() + "(yyyy-MM-dd)";
        }
        return getItemName();
    }

    /**
     * All preset items keyed by item id, in id order.
     */
    public static Map<Long, PresetItemEnum> getPresetItemEnumMap() {
        // A new map is built on each call and sized to the constant count. Item ids 1 to 16 are
        // distinct, so no entry overwrites another and the map holds all 16 constants.
        Map<Long, PresetItemEnum> map = new LinkedHashMap<>(values().length);
        for (PresetItemEnum value : values()) {
            map.put(value.itemId, value);
        }
        return map;
    }
}
