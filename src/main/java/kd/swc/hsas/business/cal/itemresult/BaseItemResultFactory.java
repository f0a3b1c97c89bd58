/*
 * Base for factories that turn one kind of cal-table item result into DTOs. Subclasses implement
 * createItemResultDTOList and call setBaseItemResultData to fill the shared fields. The cal table
 * id, proration flag and default currency are fixed at construction.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;

/**
 * 核算表中一类项目结果的构造工厂
 */
public abstract class BaseItemResultFactory {

    private final Long calTableId;

    private final Boolean isProration;

    /**
     * 核算币种，金额按其精度展示
     */
    private final DynamicObject currency;

    protected BaseItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        this.calTableId = calTableId;
        this.isProration = isProration;
        this.currency = currency;
    }

    public Long getCalTableId() {
        return calTableId;
    }

    public boolean isProration() {
        // A null flag counts as false.
        return Boolean.TRUE.equals(isProration);
    }

    /**
     * 按数据类型（id -> 展示类型）构造项目结果
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    /**
     * 填入项目结果的公共数据；金额按币种精度（未指定币种时用核算币种）四舍五入
     */
    protected void setBaseItemResultData(BaseItemResultDTO dto, DynamicObject valueCurrency, String dataType,
            String itemValue, Date startDate, Date endDate, String calBlock) {
        String value = itemValue;
        DynamicObject amountCurrency = valueCurrency != null ? valueCurrency : currency;
        // Only amount values are rounded, and only when a currency and non-empty text exist; e.g.
        // "12.345" with amtprecision 2 becomes "12.35" under HALF_UP. Text that is not a number
        // makes BigDecimal throw NumberFormatException.
        if (SaveDataTypeEnum.AMOUNT.getCodeByEnum().equals(dataType) && amountCurrency != null && value != null
                && !value.isEmpty()) {
            value = new BigDecimal(value).setScale(amountCurrency.getInt("amtprecision"), RoundingMode.HALF_UP).toPlainString();
        }
        dto.setDataType(dataType);
        dto.setItemValue(value);
        dto.setStartDate(startDate);
        dto.setEndDate(endDate);
        dto.setCalBlock(calBlock);
    }
}
