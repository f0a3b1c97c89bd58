// Stand-in for the sibling module's SWCPermissionServiceHelper: grants what the run's data says, by default everything.
// Data read from the store: perm_userorg {user, org} limits a user's orgs (no row: all orgs);
// perm_userpermitem {user, entity, permitem, granted} denies a permission item when granted is false;
// perm_datarule {user, entity, field, ids} limits a field of an entity to the comma-separated ids.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.DataStore;
import host.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class SWCPermissionServiceHelper {

    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private SWCPermissionServiceHelper() {
    }

    public static boolean hasPerm(long userId, String appId, String entityName, String permItemId) {
        for (DynamicObject row : DataStore.rows("perm_userpermitem")) {
            if (Values.toLong(row.get("user")) == userId && entityName.equals(row.getString("entity"))
                && permItemId != null && permItemId.equals(row.getString("permitem"))) {
                return Values.toBool(row.get("granted"));
            }
        }
        return true;
    }

    public static boolean hasPermByPermItemNum(long userId, String appId, String entityName, String permItemNumber) {
        return hasPerm(userId, appId, entityName, permItemNumber);
    }

    public static boolean hasViewPermission(String appId, String entityName) {
        return hasPerm(currUserId(), appId, entityName, VIEW_PERM_ITEM);
    }

    public static HasPermOrgResult getPermOrgs(String orgViewId, String appId, String entityName, String permItemId) {
        return permOrgs(currUserId());
    }

    public static HasPermOrgResult getPermOrgs(long userId, String appId, String entityName) {
        return permOrgs(userId);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityName) {
        return permOrgs(currUserId());
    }

    // Data rules of the entity itself: null when the permission item is denied, empty when nothing limits it.
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityName,
        String permItemId) {
        if (!hasPerm(userId, appId, entityName, permItemId)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(2);
        for (DynamicObject rule : dataRules(userId, entityName, null)) {
            filters.add(new QFilter(rule.getString("field"), QCP.in, ruleIds(rule)));
        }
        return filters;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityName, String permItemId) {
        return getAuthorizedDataRuleQFilter(currUserId(), appId, entityName, permItemId);
    }

    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityName, String opKey) {
        return getAuthorizedDataRuleQFilter(currUserId(), appId, entityName, opKey);
    }

    // Filter on the referenced base data (its ids) allowed for a field of the entity; null when no rule limits it.
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityName, String propKey,
        String permItemId) {
        Set<Long> ids = null;
        for (DynamicObject rule : dataRules(userId, entityName, propKey)) {
            if (ids == null) {
                ids = new LinkedHashSet<>(ruleIds(rule));
            } else {
                ids.retainAll(ruleIds(rule));
            }
        }
        return ids == null ? null : new QFilter("id", QCP.in, ids);
    }

    public static QFilter getDataRuleForBdProp(String appId, String entityName, String propKey) {
        return getDataRuleForBdProp(currUserId(), appId, entityName, propKey, VIEW_PERM_ITEM);
    }

    public static DimValueResult getDimValueResult(long userId, String appId, String entityName, String permItemId,
        String dimProp) {
        Set<String> dimValueIds = new LinkedHashSet<>(16);
        List<DynamicObject> rules = dataRules(userId, entityName, dimProp);
        if (rules.isEmpty()) {
            IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entityName).getProperty(dimProp);
            if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
                for (DynamicObject row : DataStore.rows(((BasedataProp) prop).getBaseEntityId())) {
                    dimValueIds.add(Values.toStr(row.getPkValue()));
                }
            }
        } else {
            for (DynamicObject rule : rules) {
                for (Long id : ruleIds(rule)) {
                    dimValueIds.add(String.valueOf(id));
                }
            }
        }
        return new DimValueResult(dimValueIds);
    }

    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityName, String permItemId) {
        long userId = currUserId();
        if (!hasPerm(userId, appId, entityName, permItemId)) {
            return null;
        }
        QFilter rule = getDataRuleForBdProp(userId, appId, entityName, "payrollgroup", permItemId);
        Set<Long> groupIds = new LinkedHashSet<>(16);
        for (DynamicObject row : DataStore.rows("hsas_payrollgrp")) {
            if (rule == null || rule.test(row)) {
                groupIds.add(Values.toLong(row.getPkValue()));
            }
        }
        return groupIds;
    }

    // Base data that an org may use: rows of that creating org, rows shared globally (ctrlstrategy 5), rows without one.
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return useOrgFilter(orgId == null ? new ArrayList<Long>(0) : java.util.Collections.singletonList(orgId));
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeChildren) {
        return useOrgFilter(orgIds == null ? new ArrayList<Long>(0) : orgIds);
    }

    public static Set<Long> queryBaseDataUseOrgSet(String entityName, Long orgId, Collection<Long> baseDataIds) {
        QFilter filter = new QFilter("id", QCP.in, baseDataIds);
        filter.and(getBaseDataFilter(entityName, orgId));
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (filter.test(row)) {
                ids.add(Values.toLong(row.getPkValue()));
            }
        }
        return ids;
    }

    private static QFilter useOrgFilter(Collection<Long> orgIds) {
        QFilter filter = new QFilter("createorg", QCP.in, orgIds);
        filter.or(new QFilter("ctrlstrategy", QCP.equals, "5"));
        filter.or(QFilter.isNull("createorg"));
        return filter;
    }

    private static HasPermOrgResult permOrgs(long userId) {
        List<Long> orgs = new ArrayList<>(16);
        for (DynamicObject row : DataStore.rows("perm_userorg")) {
            if (Values.toLong(row.get("user")) == userId) {
                orgs.add(Values.toLong(row.get("org")));
            }
        }
        if (!orgs.isEmpty()) {
            return new HasPermOrgResult(orgs, false);
        }
        for (DynamicObject org : DataStore.rows("bos_org")) {
            orgs.add(Values.toLong(org.getPkValue()));
        }
        return new HasPermOrgResult(orgs, true);
    }

    private static List<DynamicObject> dataRules(long userId, String entityName, String field) {
        List<DynamicObject> rules = new ArrayList<>(2);
        for (DynamicObject row : DataStore.rows("perm_datarule")) {
            if (Values.toLong(row.get("user")) == userId && entityName.equals(row.getString("entity"))
                && (field == null || field.equals(row.getString("field")))) {
                rules.add(row);
            }
        }
        return rules;
    }

    private static Set<Long> ruleIds(DynamicObject rule) {
        Set<Long> ids = new LinkedHashSet<>(8);
        String text = rule.getString("ids");
        if (text != null) {
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    private static long currUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
