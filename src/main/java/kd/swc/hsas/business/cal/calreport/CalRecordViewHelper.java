/*
 * Gathers the data for a calculation-record report. The record header comes from the entity
 * helper, while grouped failure counts and formula-message counts come from direct SQL over the
 * detail and message tables. Formula names are then resolved per calculation version number. The
 * SQL results are turned into plain maps, so callers read them by fixed string keys.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class CalRecordViewHelper {
	public DynamicObject getCalReportInfoById(Long calRecordId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
		String selectProperties = "id,caltask.id,caltask.number,caltask.name,optype,sucesscount,failcount,totalcount,salaryitemcount,calversionno,creator.name,starttime,endtime,calstatus";
		QFilter queryFilter = new QFilter("id", QCP.equals, calRecordId);
		return helper.queryOne(selectProperties, new QFilter[] { queryFilter });
	}
	
	public List<Map<String, Object>> getCalFailGroupInfo(long recordId, String calStatus) {
		StringBuilder sql = new StringBuilder();
		// Counts a record's detail rows in the given status for each distinct failure type, error
		// element and message, sorted by failure type. Each group becomes a map keyed failType,
		// errorElement, failMsg and count.
		sql.append("SELECT ffailtype,ferrorelement,ffailmsg,count(0) num ");
		sql.append("FROM t_hsas_caldetail where frecordid = ? ");
		sql.append(" and fcalstatus = ? ");
		sql.append("group by ffailtype,ferrorelement,ffailmsg order by ffailtype asc");
		return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(), new Object[] { recordId, calStatus }, (rs) -> {
			List<Map<String, Object>> resultList = new ArrayList<>(10);
			while (rs.next()) {
				Map<String, Object> result = new HashMap<>(16);
				result.put("failType", rs.getString("ffailtype"));
				result.put("errorElement", rs.getString("ferrorelement"));
				result.put("failMsg", rs.getString("ffailmsg"));
				result.put("count", rs.getInt("num"));
				resultList.add(result);
			}
			return resultList;
		});
	}

	public List<Map<String, Object>> getCalMessageGroupData(long recordId) {
		// The SQL yields each distinct person, formula and message combination once, so the loop
		// below counts how many persons hit each formula and message.
		String querySql = " SELECT fcalpersonid,fformulaid,fmessage FROM t_hsas_calmessage  where frecordid = ? group by fcalpersonid,fformulaid,fmessage ";
		return SWCDbUtil.query(SWCConstants.SWC_ROUETE, querySql, new Object[] { recordId }, (rs) -> {
			Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
			String key = null;
			long formulaId;
			String message;
			Map<String, Object> tempMap = null;
			Integer count;
			while (rs.next()) {
				formulaId = rs.getLong("fformulaid");
				message = rs.getString("fmessage");
				// The merge key is the formula id followed by the message text; the person id is
				// left out so that rows for different persons collapse. Example: persons 7 and 8
				// both hitting formula 5 with message M produce one entry with count 2.
				key = formulaId + message;
				tempMap = resultMap.get(key);
				if (tempMap == null) {
					tempMap = new HashMap<>(3);
					tempMap.put("fformulaid", formulaId);
					tempMap.put("fmessage", message);
					tempMap.put("count", 1);
					resultMap.put(key, tempMap);
				} else {
					count = (Integer) tempMap.get("count");
					count = count + 1;
					tempMap.put("count", count);
				}
			}
			// Result order follows HashMap iteration and is not sorted.
			return new ArrayList<>(resultMap.values());
		});
	}
	
	public Map<Long, String> getFormulaMap(Set<Long> formulaIdSet, String calVersionNo) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
		String fields = "id,formulav.name,formulav.boid";
		QFilter filter = new QFilter("calversionno", QCP.equals, calVersionNo);
		filter.and("formulav.boid", QCP.in, formulaIdSet);
		// Rows come ordered by index and the LinkedHashMap keeps that order. If two rows share a
		// boid, the later name overwrites the earlier one, but the key keeps its first position.
		DynamicObjectCollection data = helper.queryOriginalCollection(fields, new QFilter[] { filter }, "index asc");
		Map<Long, String> formulaMap = new LinkedHashMap<>(data.size());
		for (DynamicObject obj : data) {
			formulaMap.put(obj.getLong("formulav.boid"), obj.getString("formulav.name"));
		}
		return formulaMap;
	}

}
