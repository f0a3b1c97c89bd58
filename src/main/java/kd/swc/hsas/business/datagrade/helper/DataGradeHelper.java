/*
 * Checks the rows of a condition-setting collection in order and stops at the first row with a
 * missing required item. Each row needs a name and a value type, plus one extra field chosen by
 * type: precision for decimal, length for text, currency for amount. checkConditionRequired maps
 * each row's type number to a description through getValueTypeDesc and compares it with the enum
 * descriptions. On failure it shows a localized tip that names the row and returns true.
 */
package kd.swc.hsas.business.datagrade.helper;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DataGradeHelper {

    /**
     * 检查条件是否存在空项
     */
    public Boolean checkConditionRequired(DynamicObjectCollection conditionDatas, IFormView view){
        // Returns true as soon as one row fails, so later rows are never checked and only one tip
        // is shown. An empty collection returns false.
        int size = conditionDatas.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = conditionDatas.get(i);
            // 条件名称不能为空
            String name = dataObj.getString("conditionitemname");
            if (SWCStringUtils.isEmpty(name)){
                // The zero-based index i becomes a one-based row number in the message. For
                // example, a failure at i = 0 reports row 1.
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("条件设置第%s行，条件名称不能为空。",
                    "DataGradeBaseEdit_26", "swc-hsas-formplugin"), i + 1);
                view.showTipNotification(msg);
                return true;
            }

            // 数据类型不能为空
            DynamicObject valTypeObj = dataObj.getDynamicObject("conditionvaltype");
            if (SWCObjectUtils.isEmpty(valTypeObj)){
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("条件设置第%s行，数据类型不能为空。",
                    "DataGradeBaseEdit_27", "swc-hsas-formplugin"), i + 1);
                view.showTipNotification(msg);
                return true;
            }
            String number = valTypeObj.getString("number");
            // A type object whose number is empty also counts as a failure, but this case returns
            // true without showing any tip.
            if (SWCStringUtils.isEmpty(number)){
                return true;
            }
            // The branches below compare descriptions, not codes. A null result, or the integer
            // and date types, matches no branch, so no extra field is required.
            String valueType = getValueTypeDesc(number);
            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())){
                // 类型为数值型时数据精度不能为空
                String accuracy = dataObj.getString("conditionaccuracy");
                if (SWCStringUtils.isEmpty(accuracy)){
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString("条件设置第%s行，数据精度不能为空。",
                        "DataGradeBaseEdit_28", "swc-hsas-formplugin"), i + 1);
                    view.showTipNotification(msg);
                    return true;
                }
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())){
                // 类型为文本型时数据长度不能为空
                Integer length = dataObj.getInt("conditionlength");
                // A length of zero is treated the same as an empty value, so a text condition must
                // have a nonzero length.
                if (SWCObjectUtils.isEmpty(length) || length == 0){
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString("条件设置第%s行，数据长度不能为空。",
                            "DataGradeBaseEdit_29", "swc-hsas-formplugin"), i + 1);
                    view.showTipNotification(msg);
                    return true;
                }
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())){
                // 类型为金额型时币种不能为空
                DynamicObject currencyObj = dataObj.getDynamicObject("conditioncurrency");
                if (SWCObjectUtils.isEmpty(currencyObj)) {
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString("条件设置第%s行，币种不能为空",
                            "DataGradeBaseEdit_39", "swc-hsas-formplugin"), i + 1);
                    view.showTipNotification(msg);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a type code to the description of the matching enum constant by testing five constants
     * in turn.
     */
    public String getValueTypeDesc(String number) {
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            return DataGradeValueTypeEnum.DECIMAL.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            return DataGradeValueTypeEnum.AMOUNT.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
            return DataGradeValueTypeEnum.TEXT.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())) {
            return DataGradeValueTypeEnum.INTEGER.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())) {
            return DataGradeValueTypeEnum.DATE.getDesc();
        }

        // Reached when the code matches none of the five constants. The caller then requires no
        // type-specific field for the row.
        return null;
    }
}
