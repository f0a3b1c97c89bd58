/*
 * Holds field keys, field paths and stored option values used by payroll scene code. Each key
 * ending in .id is built from its base key, so renaming a base key also changes its id path. For
 * example, CAL_LIST_RULE_ID becomes callistrule.id. The private constructor keeps the class from
 * being instantiated.
 */
package kd.swc.hsas.business.payrollscene.constant;

public class SWCPayRollSceneConstant {

    public static final String CAL_LIST_RULE = "callistrule";
    //核算名单规则id
    public static final String CAL_LIST_RULE_ID = CAL_LIST_RULE + ".id";
    public static final String CAL_LIST_VIEW = "callistview";
    //核算名单显示方案id
    public static final String CAL_LIST_VIEW_ID = CAL_LIST_VIEW + ".id";
    public static final String CAL_RULE = "calrule";
    //计算规则id
    public static final String CAL_RULE_ID = CAL_RULE + ".id";
    public static final String PERIOD_TYPE = "periodtype";
    public static final String PERIOD_TYPE_ID = PERIOD_TYPE + ".id";
    public static final String SALARY_CALC_STYLE = "salarycalcstyle";
    /**
     * This key is salarycalstyle, a different string from SALARY_CALC_STYLE (salarycalcstyle), so
     * the two must not be swapped when matching fields.
     */
    public static final String SALARY_CALC_STYLE_STATUS = "salarycalstyle";
    /**
     * Value 1 of the salarycalstyle field counts as the normal status.
     */
    public static final String SALARY_CALC_STYLE_NORMAL_STATUS = "1";
    //算发薪方式id
    public static final String SALARY_CALC_STYLE_ID = SALARY_CALC_STYLE + ".id";
    //算发薪方式名称
    public static final String SALARY_CALC_STYLE_NAME = SALARY_CALC_STYLE + ".name";
    public static final String ATTACH_CONDITION = "attachcondition";
    //绑定的业务项目 = 有
    public static final String HAS_BIZ_DATA = "1";
    // 方案是否需要绑定业务项目
    public static final String NOT_NEED_BIZ_DATA = "0";
    public static final String MULTI_BIZ_DATA = "calbordermulbd";
    /**
     * ERR_BIZ_DATA and MULTI_BIZ_DATA are also keys in the message map built by
     * PayRollSceneErrorInfo, so changing them breaks those lookups.
     */
    public static final String ERR_BIZ_DATA = "errMulBd";
    public static final String IS_EDIT_OPT = "isEditOpt";
    public static final String PARENT_PAGE_ID = "parentPageId";
    public static final String PAY_ROLL_SCENE_APP_CACHE = "PayRollSceneAppCache";
    public static final String COUNTRY = "country";
    public static final String COUNTRY_ID = COUNTRY + ".id";
    /**
     * Unlike the other paths, org has no base constant of its own, so its id path is built from a
     * literal here.
     */
    public static final String ORG_ID = "org" + ".id";
    public static final String BIZ_DATA_USE_TO_GEN_LIST = "islistgenerate";
    public static final String BIZ_DATA_CYCLE = "cycle";
    /**
     * Stored values of the cycle field are 1 for yes and 0 for no.
     */
    public static final String BIZ_DATA_CYCLE_YES = "1";
    public static final String BIZ_DATA_CYCLE_NO = "0";

    public static final String PAY_ROLL_SCENE = "payrollscene";
    public static final String PAY_ROLL_SCENE_VERSION = "payrollscenev";
    public static final String PAY_ROLL_SCENE_ID = PAY_ROLL_SCENE + ".id";
    public static final String IS_DETAIL_VIEW = "isDetail";
    /**
     * This is not a field key but the map key under which PayRollSceneErrorInfo stores the
     * language's comma delimiter.
     */
    public static final String COMMA_SEPARATOR = "CommaSeparator";
    public static final String SALARY_SLIP_VIEW = "salaryslipview";
    //工资条显示方案
    public static final String SALARY_SLIP_VIEW_ID = SALARY_SLIP_VIEW + ".id";
    //关联薪资方案的异常方案
    public static final String PAY_ROLL_GRP_MUL_SUM = "payrollgrpmulsum";
    public static final String PRORATIONCAL = "prorationcal";
    public static final String PRORATIONGENRULE = "prorationgenrule";
    /**
     * Stored values of the prorationcal field are 0 for no and 1 for yes.
     */
    public static final String PRORATIONCAL_NO = "0";
    public static final String PRORATIONCAL_YES = "1";
    /**
     * Values 1 and 2 tell apart the two payroll scene query types named PKID and SCENEID.
     */
    public static final String PAYROLLSCENE_QUERY_TYPE_PKID = "1";
    public static final String PAYROLLSCENE_QUERY_TYPE_SCENEID = "2";
    //是否发放薪资条
    public static final String LSSUE_PAY_SLIP = "lssuepayslip";
    /**
     * Stored values of lssuepayslip are 1 to issue and 0 not to issue.
     */
    public static final String LSSUE_PAY_SLIP_YSE = "1";
    public static final String LSSUE_PAY_SLIP_NO = "0";
    //算发薪方案中是否启用考勤数据
    public static final String KEY_IS_ENABLE_ATT = "isenableatt";
    //算发薪方案中匹配的考勤期间
    public static final String KEY_MATCH_ATT_PERIOD = "matchattperiod";
    /**
     * Stored values of matchattperiod are 0 for the current period, 1 for the last period and 2
     * for the one before last.
     */
    public static final String FIELD_MATCH_ATT_PERIOD_CURRENT = "0";
    public static final String FIELD_MATCH_ATT_PERIOD_LAST = "1";
    public static final String FIELD_MATCH_ATT_PERIOD_BEFORE_LAST = "2";

    //计算后方案类型 = 薪酬福利计算
    public static final String AFTER_CAL_TYPE_CAL = "1";
    //计算后方案类型 = 不计算
    public static final String AFTER_CAL_TYPE_UNCAL = "2";

    //计算后方案
    public static final String SCHEME_AFTER_CAL_KEY = "schemeaftercal";
    /**
     * This is the same path as SCHEME_AFTER_CAL_KEY plus .id, written as a literal.
     */
    public static final String SCHEME_AFTER_CAL_FIELD = "schemeaftercal.id";
    //计算复核后处理方式
    public static final String AFTER_CAL_TYPE_KEY = "aftercaltype";
    public static final String GEN_BIZ_DATA_KEY = "genbizdata";
    /**
     * Reaches the after-calculation scheme's number through a payroll scene reference.
     */
    public static final String SCENE_SCHEME_AFTER_CAL = "payrollscene.schemeaftercal.number";
    public static final String COMMON_SCHEME_NUMBER = "1010_S";

    private SWCPayRollSceneConstant() {}
}
