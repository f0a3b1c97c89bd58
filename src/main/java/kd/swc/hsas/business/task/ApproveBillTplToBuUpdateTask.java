/*
 * Fills in missing organization data on approval bill templates whose creating organization is
 * zero or null, then switches off its own schedule. execute loads those records. collectOrgIds
 * resolves each creator's permitted organizations and top business unit once per creator.
 * assignValuesFormMainTable fills the header fields from that result, and assignValuesForUtable
 * builds rows for the two organization link tables. The maps orgOfUsers and topBuOfUser are shared
 * by these steps, so collectOrgIds must run first, and all writes then run in one new transaction.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.DataStatusEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class ApproveBillTplToBuUpdateTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(ApproveBillTplToBuUpdateTask.class);

	public static final String ORG = "org";

	public static final String CREATE_ORG_ID = "createorg.id";

	public static final String USE_ORG = "useorg";

	public static final String VERSION_SOURCE = "versionsource";

	/**
	 * Marker stored in topBuOfUser when a creator has no permitted business unit; the later steps
	 * put the root organization in its place.
	 */
	private static final Long FLAG_OF_NO_BU = -1L;

	private static final long ORG_VIEW_TYPE_SALARY = 29;

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// Selects only records whose creating organization id is 0 or null, so records already
		// filled in are not picked up again.
		QFilter filter = new QFilter(CREATE_ORG_ID, "=", 0L);
		filter.or(new QFilter(CREATE_ORG_ID, "is null", null));
		HRBaseServiceHelper calRuleHelper = new HRBaseServiceHelper("hsas_approvebilltpl");
		DynamicObject[] dyArr = calRuleHelper.query(
				"id,boid,org,useorg,createorg,ctrlstrategy,versionsource,creator,issharescheme,iscurrentversion,datastatus,status",
				new QFilter[] { filter });
		// With nothing to fill, the task disables itself so the schedule stops.
		if (ArrayUtils.isEmpty(dyArr)) {
			disableTask();
			return;
		}
		// 业务组织信息准备
		List<Long> rootOrgId = Collections.singletonList(this.getRootOrgId());
		Map<Long, List<Long>> orgOfUsers = Maps.newHashMapWithExpectedSize(dyArr.length);
		Map<Long, Long> topBuOfUser = Maps.newHashMapWithExpectedSize(dyArr.length);
		List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(dyArr.length);
		// Keyed by id so the header step can look up the record named by boid; toMap throws on a
		// duplicate id.
		Map<Long, DynamicObject> dys = Arrays.stream(dyArr)
				.collect(Collectors.toMap(ele -> ele.getLong("id"), ele -> ele));

		// 确定权限范围中的业务组织
		collectOrgIds(dys, rootOrgId, orgOfUsers, topBuOfUser);

		// 1.确定主表信息
		assignValuesFormMainTable(dys, topBuOfUser, updateList, rootOrgId.get(0));

		// 2.确定U表信息
		String querySql = "select fdataid from t_hsas_approvebilltpl_u";
		// Ids already present in the U table; no U rows are built for these records.
		Set<Long> calRuleIdSet = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[0], rs -> {
			Set<Long> idSet = new HashSet<>(16);
			while (rs.next()) {
				long id = rs.getLong(1);
				idSet.add(id);
			}
			return idSet;
		});

		// 3.确定userReg信息
		String queryUseRegSql = "select fdataid from t_hsas_approvebilltplusereg";
		// Ids already present in the use-registration table, used the same way for its rows.
		Set<Long> userRegCalRuleIdSet = DB.query(SWCConstants.SWC_ROUETE, queryUseRegSql, new Object[0], rs -> {
			Set<Long> idSet = new HashSet<>(16);
			while (rs.next()) {
				long id = rs.getLong(1);
				idSet.add(id);
			}
			return idSet;
		});

		List<Object[]> saveUList = new ArrayList<>(dyArr.length);
		List<Object[]> saveUseRegList = new ArrayList<>(dyArr.length);

		assignValuesForUtable(dys, orgOfUsers, topBuOfUser, calRuleIdSet, userRegCalRuleIdSet, saveUList,
				saveUseRegList);

		// The header update and both batch inserts share this new transaction; any exception marks
		// it for rollback and is rethrown, so disableTask is not reached and the schedule stays
		// active.
		TXHandle tx = TX.requiresNew();

		// 基础表保存
		try {

			if (!updateList.isEmpty()) {
				calRuleHelper.update(updateList.toArray(new DynamicObject[0]));
			}

			if (!saveUList.isEmpty()) {
				String insertSql = "insert into t_hsas_approvebilltpl_u(fdataid, fuseorgid) values(?,?)";
				SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, insertSql, saveUList);
			}

			if (!saveUseRegList.isEmpty()) {
				String saveUserRegInsertSql = "insert into t_hsas_approvebilltplusereg"
						+ "(fdataid, fuseorgid, fcreateorgid, fctrlstrategy, fisassign, fadminorgid, fassignorgid)"
						+ " values(?,?,?,?,?,?,?)";
				SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, saveUserRegInsertSql, saveUseRegList);
			}

		} catch (Exception ex) {
			tx.markRollback();
			throw ex;
		} finally {
			tx.close();
		}

		// Reached only after every write has succeeded.
		this.disableTask();
	}

	/**
	 * Builds insert rows for the U table and the use-registration table. Only current-version
	 * records whose creator has permitted organizations are used, with one candidate per distinct
	 * permitted organization.
	 */
	private void assignValuesForUtable(Map<Long, DynamicObject> dys, Map<Long, List<Long>> orgOfUsers,
			Map<Long, Long> topBuOfUser, Set<Long> calRuleIdSet, Set<Long> userRegCalRuleIdSet, List<Object[]> saveUList,
			List<Object[]> saveUseRegList) {
		for (Entry<Long, DynamicObject> entry : dys.entrySet()) {
			DynamicObject dy = entry.getValue();

			// 创建人
			Long createUserId = dy.getLong("creator.id");
			// Uses the record's own creator, whereas the header step uses the creator of the boid
			// record.
			List<Long> orgList = orgOfUsers.get(createUserId);
			Long createOrgId = topBuOfUser.get(createUserId);
			if (CollectionUtils.isEmpty(orgList) || !dy.getBoolean("iscurrentversion")) {
				// 若该人员查询不到权限范围内的业务组织或者当前版本为false不进行处理
				continue;
			}
			long dataId = dy.getLong("id");
			String ctrStrategy = dy.getString("ctrlstrategy");
			for (Long orgId : Sets.newHashSet(orgList)) {
				// An organization is unassigned when the creator has no business unit or it is the
				// creator's top unit. Example: permitted {10,20}, top unit 10: org 10 gives
				// isAssign "0", admin org 0, assign org null; org 20 is kept only for status C and
				// gives "1", 10, 10.
				boolean notAssign = FLAG_OF_NO_BU.equals(createOrgId) || orgId.equals(createOrgId);
				// 1.当没有业务组织时，需要把所有范围内的业务组织进行保存
				// 2.分配给其他业务组织时，只处理状态为C的数据
				if (!notAssign && !"C".equals(dy.getString("status"))) {
					continue;
				}

				// calRuleIdSet is read once and not extended here, so a record missing from the U
				// table gets one row per qualifying organization.
				if (!calRuleIdSet.contains(dataId)) {
					// 在U表中不存在该数据，进行插入操作
					Object[] saveObj = { dataId, orgId };
					saveUList.add(saveObj);
				}

				// 更新useReg表
				String isAssign = notAssign ? "0" : "1";
				long adminOrgId = notAssign ? 0L : createOrgId;
				Long assignOrgId = notAssign ? null : createOrgId;
				if (!userRegCalRuleIdSet.contains(dataId)) {
					// 在useReg表中不存在该数据，进行插入操作
					Long regCreateOrgId = FLAG_OF_NO_BU.equals(createOrgId) ? this.getRootOrgId() : createOrgId;
					Object[] saveObj = { dataId, orgId, regCreateOrgId, ctrStrategy, isAssign, adminOrgId, assignOrgId };
					saveUseRegList.add(saveObj);
				}
			}
		}
	}

	/**
	 * Fills blank header fields of each record and queues it for update. Records whose creator has
	 * no resolved top unit (null or 0) are left out of updateList entirely.
	 */
	private void assignValuesFormMainTable(Map<Long, DynamicObject> dys, Map<Long, Long> topBuOfUser,
			List<DynamicObject> updateList, Long rootOrgId) {
		for (Entry<Long, DynamicObject> entry : dys.entrySet()) {
			DynamicObject dy = entry.getValue();
			// Creator and share flag come from the record whose id equals this one's boid, or from
			// the record itself when that one is not in the query result.
			DynamicObject dyBo = dys.get(dy.getLong("boid"));
			dyBo = dyBo == null ? dy : dyBo;
			// 1.基础表处理
			// 创建人
			Long createOrdIdOri = topBuOfUser.get(dyBo.getLong("creator.id"));
			if (createOrdIdOri == null || createOrdIdOri == 0L) {
				// 未确定创建人的业务组织时不进行任何操作
				continue;
			}
			if (StringUtils.isEmpty(dy.getString("datastatus"))) {
				// 若数据状态为空则设为删除状态
				dy.set("datastatus", DataStatusEnum.DELETE.getCode());
			}
			// 没有业务组织时使用根组织
			boolean hasNoBu = FLAG_OF_NO_BU.equals(createOrdIdOri);
			Long createOrdId = hasNoBu ? rootOrgId : createOrdIdOri;
			// The control strategy is written only when createorg is being filled in here as well.
			if (dy.get("createorg") == null) {
				dy.set("createorg", createOrdId);
				if (hasNoBu || dyBo.getBoolean("issharescheme")) {
					// 没有业务组织或为共享方案时，直接定为五
					dy.set("ctrlstrategy", "5");
				} else {
					// 其余情况定为二
					dy.set("ctrlstrategy", "2");
				}
			}
			if (null == dy.get(ORG)) {
				// 为空时默认设为创建组织
				dy.set(ORG, createOrdId);
			}

			if (null == dy.get(USE_ORG)) {
				// 为空时默认设为创建组织
				dy.set(USE_ORG, createOrdId);
			}

			if (StringUtils.isEmpty(dy.getString(VERSION_SOURCE))) {
				// 为空时设为变更来源
				dy.set(VERSION_SOURCE, EnumHisVersionSource.CHANGE.getType());
			}

			updateList.add(dy);
		}
	}

	/**
	 * Resolves, once per creator, the permitted organization list (orgOfUsers) and a top business
	 * unit (topBuOfUser). Super users and users with all-organization permission get the root
	 * organization for both. Users with no permitted organization get the root list and the
	 * FLAG_OF_NO_BU marker. A single permitted organization is its own top unit, and several go to
	 * matchTopBu.
	 */
	private void collectOrgIds(Map<Long, DynamicObject> dys, List<Long> rootOrgId, Map<Long, List<Long>> orgOfUsers,
			Map<Long, Long> topBuOfUser) {
		for (Entry<Long, DynamicObject> entry : dys.entrySet()) {

			DynamicObject dy = entry.getValue();
			long creatorId = dy.getLong("creator.id");
			// A creator already resolved for an earlier record is skipped.
			if (orgOfUsers.containsKey(creatorId)) {
				continue;
			}
			if (SuperUserCache.isSuperUser(creatorId)) {
				orgOfUsers.put(creatorId, rootOrgId);
				// 超管直接设置为根组织
				topBuOfUser.put(creatorId, rootOrgId.get(0));
				continue;
			}

			HasPermOrgResult dimObjs = SWCPermissionServiceHelper.getPermOrgs(creatorId, "/UHMBBGZQ65X",
					"hsas_approvebilltpl");
			LOGGER.info("By Robin collectOrgIds 1: {}", dimObjs.hasAllOrgPerm());
			if (dimObjs.hasAllOrgPerm()) {
				orgOfUsers.put(creatorId, rootOrgId);
				// 有所有组织权限，设置为根组织
				topBuOfUser.put(creatorId, rootOrgId.get(0));
				continue;
			}
			List<Long> hasPermDimObjs = dimObjs.getHasPermOrgs();
			LOGGER.info("By Robin collectOrgIds 2: {}", hasPermDimObjs);
			if (CollectionUtils.isEmpty(hasPermDimObjs)) {
				// 没有业务组织权限，范围设为根组织并标记为无业务组织
				orgOfUsers.put(creatorId, rootOrgId);
				topBuOfUser.put(creatorId, FLAG_OF_NO_BU);

				continue;
			}
			LOGGER.info("By Robin collectOrgIds 3: {}", hasPermDimObjs);
			orgOfUsers.put(creatorId, hasPermDimObjs);
			// 由于没有所有组织权限，当权限范围只有一个时，此时设置为权限范围的唯一组织
			if (hasPermDimObjs.size() == 1) {
				topBuOfUser.put(creatorId, hasPermDimObjs.get(0));
				continue;
			}
			// 查询出权限范围中最上层的组织
			topBuOfUser.put(creatorId, matchTopBu(hasPermDimObjs));

		}
	}

	/**
	 * Builds the organization tree over the given ids, disabled and frozen ones included and
	 * hidden parents skipped, and takes the first returned node as the topmost unit, converting
	 * its id to Long.
	 */
	private Long matchTopBu(List<Long> orgIds) {
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgRangeList(orgIds);
		param.setOrgViewNumber("11");
		param.setTreeBuildType(OrgTreeBuildType.SKIP_HIDDEN_PARENT_ALL);
		param.setIncludeDisable(true);
		param.setIncludeFreeze(true);
		List<TreeNode> nodes = OrgUnitServiceHelper.getTreeChildren(param);
		return (Long) ObjectConverter.convert(nodes.get(0).getId(), Long.class, false);
	}

	/**
	 * Looks up the root organization for view type ORG_VIEW_TYPE_SALARY; it is called once per run
	 * and again for each use-registration row of a creator without a business unit.
	 */
	private long getRootOrgId() {
		IOrgService orgService = ServiceFactory.getService(IOrgService.class);
		Map<Long, Long> map = orgService.getRootOrgId(Collections.singletonList(ORG_VIEW_TYPE_SALARY));
		return map.get(ORG_VIEW_TYPE_SALARY);
	}

	/**
	 * Finds this task's schedule entry by taskId and disables both its job and its schedule.
	 */
	private void disableTask() {
		ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		service.disableJob(taskInfo.getJobId());
		service.disableSchedule(taskInfo.getScheduleId());
	}
}
