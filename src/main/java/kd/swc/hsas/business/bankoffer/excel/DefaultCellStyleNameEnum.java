package kd.swc.hsas.business.bankoffer.excel;

/**
 * 预置的单元格样式名
 */
public enum DefaultCellStyleNameEnum {

    /**
     * 表头：居中、加粗、细边框
     */
    HEAD,
    /**
     * 内容：细边框
     */
    BODY
}
