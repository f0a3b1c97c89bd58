/*
 * Maps a data type enum to a label loaded through ResManager. Numeric, date and boolean each get
 * their own label, and every other value, including null, falls back to the text label.
 */
package kd.swc.hsas.business.formula.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public class FormulaParseUtils {

    public static String getDataTypeDesc(DataTypeEnum type) {
        String str;
        if (DataTypeEnum.NUMBERIC.equals(type)) {
            str = ResManager.loadKDString("数值", "FormulaParseUtils_2", "swc-hsas-business");
        }
        else if (DataTypeEnum.DATE.equals(type)) {
            str = ResManager.loadKDString("日期", "FormulaParseUtils_4", "swc-hsas-business");
        }
        else if (DataTypeEnum.BOOLEAN.equals(type)) {
            str = ResManager.loadKDString("逻辑", "FormulaParseUtils_0", "swc-hsas-business");
        }
        else {
            str = ResManager.loadKDString("文本", "FormulaParseUtils_3", "swc-hsas-business");
        }
        return str;
    }
}
