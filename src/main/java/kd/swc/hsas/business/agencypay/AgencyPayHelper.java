/*
 * Static helpers for salary agency-pay bills: JSON conversion through SerializationUtils, lookups
 * of pay details, organisations and agency bills through SWCDataServiceHelper, a default bill name
 * builder, a list view opener filtered to given bills, number formatting with thousand separators,
 * and a QFilter that selects pay details still eligible for a new agency bill. The methods share
 * no state. formateDecimal splits off the fraction and hands the integer part to
 * addThousandSeparatorForInteger. AgencyPayMService reuses jsonToObject to parse remote replies.
 */
package kd.swc.hsas.business.agencypay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资代发单工具类
 */
public class AgencyPayHelper {

    protected static final Log logger = LogFactory.getLog(AgencyPayHelper.class);

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private AgencyPayHelper() {

    }

    /**
     * json字符串
     *
     * @Param obj
     * @Return java.lang.String
     */
    public static String toJsonString(Object obj) {
        // Empty objects, as judged by SWCObjectUtils.isEmpty, give null instead of a JSON string,
        // so callers must handle null.
        if (SWCObjectUtils.isEmpty(obj)) {
            return null;
        }
        return SerializationUtils.toJsonString(obj);
    }

    /**
     * json转javaBean
     *
     * @Param json
     * @Return T
     */
    public static <T> T jsonToObject(String json, Class<?> clazzName) {
        // Null or empty input gives null. Otherwise the result is cast unchecked to T, so a
        // mismatch between clazzName and the caller's target type only shows up as a
        // ClassCastException where the value is used.
        if (SWCStringUtils.isEmpty(json)) {
            return null;
        }
        return (T) SerializationUtils.fromJsonString(json, clazzName);
    }

    /**
     * 发工资明细表数据
     *
     * @param selectProperties
     * @param keySet           发放明细ID
     * @return
     */
    public static DynamicObject[] queryPayDetail(String selectProperties, Set<String> keySet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Matches pay detail rows whose id is in keySet; the ids arrive as strings.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", keySet)};
        return helper.query(selectProperties, filters);
    }

    /**
     * 创建默认单据名称:
     * 发放公司名称 + 单据编号中的年月和流水号，编号无法拆分时直接拼接编号
     * 超过100字符，截掉
     * @param billno 代发申请单编号，其中会有此标识：年月-流水号
     * @param orgName 发放公司
     * @return
     */
    public static LocaleString createDefaultBillName(String billno, String orgName) {
        // If either part is missing, the result is an empty name rather than a partial one.
        if (SWCStringUtils.isEmpty(billno) || SWCStringUtils.isEmpty(orgName)) {
            return new LocaleString("");
        }

        // Only the second and third dash-separated parts are used, so billno "P-12-34" with
        // orgName "Org" gives "Org1234". A billno with fewer than three parts, such as "P12", is
        // appended whole and gives "OrgP12". Any parts after the third are dropped.
        String[] billnoArray = billno.split("-");
        StringBuilder sb = new StringBuilder(orgName);

        if (billnoArray.length >= 3) {
            String dateStr = billnoArray[1];
            String serialNum = billnoArray[2];

            sb.append(dateStr);

            sb.append(serialNum);
        } else {
            sb.append(billno);
        }
        // Names longer than 100 characters keep only their first 100 characters.
        if(sb.length()>100) {
            return new LocaleString(sb.substring(0,100));
        }
        return new LocaleString(sb.toString());
    }

    /**
     * 根据主键查找组织架构
     * @param userOrgId
     * @return
     */
    public static DynamicObject queyOrgById(long userOrgId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        // Looks up one organisation record by its primary key.
        return helper.queryOne(userOrgId);
    }

    /**
     * 根据主键查找组织架构
     */
    public static DynamicObject[] queyOrgByIds(Set<Long> userOrgIds){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        // The id set is passed as an Object array of primary keys.
        return helper.query(userOrgIds.toArray());
    }

    /**
     * 查看已生成的代发单列表
     * @param view 当前界面
     * @param billIdSet 代发单ID集合
     */
    public static void viewAgencyPayBill(IFormView view, Set<Long> billIdSet) {
        ListShowParameter bill = new ListShowParameter();
        // The list opens in a new main tab, with the localized caption loaded below as its title.
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");
        String caption = ResManager.loadKDString("关联薪资代发单", "SWCPayDetailAgencyList_5", "swc-hsas-formplugin");
        bill.setCaption(caption);
        ListFilterParameter listFilterParameter = bill.getListFilterParameter();

        //隐藏“新增”按钮
        List<String> hiddenList = Lists.newArrayListWithExpectedSize(10);
        hiddenList.add("tblnew");
        bill.setCustomParam("hiddenList", SerializationUtils.toJsonString(hiddenList));

        // Restricts the list to exactly the given bill ids, reusing the parameter's existing
        // filter object.
        QFilter qFilter = new QFilter("id", "in", billIdSet);
        listFilterParameter.setFilter(qFilter);
        bill.setListFilterParameter(listFilterParameter);
        view.showForm(bill);
    }

    /**
     * 将String的集合转换为long的集合
     * @param billIdSet
     * @return
     */
    public static Set<Long> stringToLong(Set<String> billIdSet){
        // Each string must parse as a decimal long, or Long.valueOf throws NumberFormatException.
        // Strings naming the same number, such as "7" and "07", collapse into one entry.
        Set<Long> billIds = new HashSet<>(billIdSet.size());
        for (String billId : billIdSet) {
            billIds.add(Long.valueOf(billId));
        }
        return billIds;
    }

    /**
     * 格式化交易明细金额字段
     * @param amount
     */
    public static BigDecimal setAmountScale(BigDecimal amount, int scale) {
        // Rounds half up at the given scale, so 2.345 with scale 2 gives 2.35 and 2.344 gives
        // 2.34.
        return amount.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * 千分位显示小数
     */
    public static String formateDecimal(String text){
        // Null or empty text is shown as "0".
        if (SWCObjectUtils.isEmpty(text)) {
            return "0";
        }
        // The split point is the first dot after the first character, so "1234567.89" becomes
        // "1,234,567" plus ".89". Text starting with a dot is passed to
        // addThousandSeparatorForInteger whole, and that method returns it unchanged because it
        // contains a dot.
        int index = text.indexOf('.');
        if (index > 0) {
            String integerPartial = text.substring(0, index);
            String decimalPartial = text.substring(index);
            return addThousandSeparatorForInteger(integerPartial) + decimalPartial;
        }
        return addThousandSeparatorForInteger(text);
    }

    /**
     * 千分位显示整数部分
     */
    public static String addThousandSeparatorForInteger(String text) {
        // Text that still contains a dot is returned as it is.
        int index = text.indexOf('.');
        if (index != -1) {
            return text;
        }
        int length = text.length();
        // 分组后的字符串容器
        ArrayList<String> stringContainer = new ArrayList<>();
        // 每个元素为从字符串末尾开始的三个字符，组成一个List
        while (length > 3) {
            // Three-character groups are collected from the right. For "1234567" the list becomes
            // "567", then "234", then the leftover "1" added below.
            stringContainer.add(text.substring(length - 3, length));
            length -= 3;
        }
        // 最高位如果不足3，则单独添加到List中
        stringContainer.add(text.substring(0, length));

        // Appending the groups in reverse with a comma after each gives "1,234,567,", and the
        // trailing comma is then removed. Text of three characters or fewer forms one group and
        // gets no comma.
        StringBuilder sb = new StringBuilder();
        // 注意，是逆序添加
        for (int i = stringContainer.size() - 1; i >= 0; i--) {
            sb.append(stringContainer.get(i));
            sb.append(',');
        }
        // 去掉末尾多余的逗号
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Builds the filter for pay details that can still go onto a new agency bill for one
     * organisation and one payroll group. A detail must pass every condition that is anded into
     * filter.
     */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, long payrollGroupId, long orgId) {
        // 薪资发放明细表，发放状态为未发放，且未生成代发单，(且已推送到财务（cashintergration = 1），且不是暂停发放)
        QFilter filter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        // Details already placed on an agency bill are excluded, so the same detail is not put on
        // two bills.
        QFilter agencyStateFilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        filter.and(agencyStateFilter);
        // 已推送到财务的才能设置选中
        QFilter paySubjectVFilter = new QFilter("paysubjecthis.cashintergration", "=", "1");
        filter.and(paySubjectVFilter);
        // 暂停发放且兜底的数据不能生成代发单
        QFilter onHoldFilter = new QFilter("onholdstatus", "not in", new String[]{
                String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.ABANDON.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        // Details whose onholdstatus is stop-pay, abandon or on-hold are excluded; the codes are
        // turned into strings for the comparison.
        filter.and(onHoldFilter);
        // 若发放明细的兜底状态的状态为兜底，薪资代发单不允许存在该笔明细
        QFilter abandonFilter = new QFilter("abandonedstatus", "!=", true);
        filter.and(abandonFilter);
        // 若发放明细存在调整单且调整单状态不为E，薪资代发单不允许存在该笔明细
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        // A detail passes if it has no adjustment bill (id 0) or its adjustment bill's billstatus
        // is E. The or is built before the and, so it is joined in as one group.
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        filter.and(modifyBillFilter);
        // 是否银行卡账号字段 = true且员工对应人员信息银行卡不为空
        QFilter isNeedBankCardQFilter = new QFilter("ismustbankcard", "=", true);
        // A detail that needs a bank card must have a non-zero perbankcard id. This group is
        // joined by or to the ismustbankcard = false condition before the whole group is anded in.
        isNeedBankCardQFilter.and("perbankcard.id", "!=", 0);
        // 是否银行卡账号字段 = false
        QFilter noNeedBankCardQFilter = new QFilter("ismustbankcard", "=", false);
        isNeedBankCardQFilter.or(noNeedBankCardQFilter);
        filter.and(isNeedBankCardQFilter);

        // Limits the result to the given organisation id and payroll group id.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        filter.and(orgFilter);
        QFilter grpFilter = new QFilter("payrollgroup", "=", payrollGroupId);
        filter.and(grpFilter);
        return filter;
    }

    /**
     * 根据发放明细ID查询包含该明细的代发单及其审核状态
     * @param detailId 发放明细ID
     * @return 代发单ID -> 审核状态
     */
    public static Map<Long,String> queryAgencyIdByDetailId(Long detailId){
        // Searches agency bills whose entry rows reference detailId and reads each bill's
        // auditstatus.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
        String selectProperty = "id,paydetail.id, auditstatus";
        QFilter filter = new QFilter("entryentity.paydetail.id","in",detailId);
        DynamicObject[] agencyPayBillObjs = helper.query(selectProperty, new QFilter[]{filter});
        // A null query result gives null, while an empty result gives an empty map.
        if (agencyPayBillObjs == null) {
           return null;
        }
        // If a bill id repeats in the result, the first auditstatus seen is kept.
        return Arrays.stream(agencyPayBillObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("auditstatus"),(k1,k2)->k1));
    }

}
