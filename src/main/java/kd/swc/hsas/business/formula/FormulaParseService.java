/*
 * Turns a formula record into a FormulaInfo. setFormulaInfo copies the source expression, id,
 * name, reference maps and result type into it. The split helper then cuts that expression into
 * nodes, the parse helper processes them, and replaceOriginalExp rebuilds the expression text and
 * a matching unique-key text from the same nodes. All steps share the one FormulaInfo and must run
 * in this order: splitting reads the original code set first, and the rebuild overwrites it last.
 */
package kd.swc.hsas.business.formula;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaParseHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
* 公式解析服务
*/
public class FormulaParseService {

	/**
	 * 解析公式内容，返回FormulaInfo对象
	 * @param formula 公式项对象
	 * @param dataMap 公式所有引用数据基础对象
	 * @return FormulaInfo对象
	 * @throws Exception
	 */
	public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap) throws Exception {
		// Failures surface as exceptions: an unusable salary item raises KDBizException inside
		// setFormulaInfo, and an expression that splits into no nodes raises a plain Exception
		// before any parsing happens.
		FormulaInfo formulaInfo = new FormulaInfo();
		//公式基本信息
		setFormulaInfo(formula, formulaInfo, dataMap);
		FormulaSplitHelper splitHelper = new FormulaSplitHelper();
		// Splits the original code that setFormulaInfo just stored, so this call must come after
		// it.
		List<OriginalNode> nodes = splitHelper.getOriginalNodes(formulaInfo.getOriginalCode());
		//查看分成的各个字符串是否为空,为空抛出异常,并提示公式出错
		if (nodes == null || nodes.size() == 0) {
			//没有配置有效的公式内容
			throw new Exception(ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseService_1", "swc-hsas-business"));
		}
		formulaInfo.setOriginalNodes(nodes);
		FormulaParseHelper parseHelper = new FormulaParseHelper();
		// Parses the node list stored just above; replaceOriginalExp reads those same nodes
		// afterwards.
		parseHelper.parse(formulaInfo);
		//替换原始语句
		replaceOriginalExp(formulaInfo);
		return formulaInfo;
	}

	/**
	 * 替换原始公式,格式化用
	 * @param formulaInfo 公式实体
	 */
	private void replaceOriginalExp(FormulaInfo formulaInfo) {
		List<OriginalNode> nodes = formulaInfo.getOriginalNodes();
		StringBuilder originalExp = new StringBuilder();
		StringBuilder uniqueKeyExp = new StringBuilder();
		int preLineIndex = 0;
		OriginalNode node = null;
		for (int index= 0; index < nodes.size(); index++) {
			node = nodes.get(index);
			if (index == 0) {
				// Formatted node text is used when it is non-null, with raw node text as the
				// fallback; the same rule applies on every branch.
				originalExp.append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				uniqueKeyExp.append(node.getUniqueKey());
			} else {
				if(preLineIndex != node.getLineIndex()) {
					// 新的一行
					originalExp.append('\n').append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
					uniqueKeyExp.append('\n').append(node.getUniqueKey());
				} else {
					originalExp.append(' ').append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
					uniqueKeyExp.append(' ').append(node.getUniqueKey());
				}
			}
			preLineIndex = node.getLineIndex();
		}
		// Replaces the expression read from the record with the rebuilt text, so the source's own
		// spacing and line breaks are not kept.
		formulaInfo.setOriginalCode(originalExp.toString());
		formulaInfo.setUniqueKeyCode(uniqueKeyExp.toString());
	}

	/**
	 * 获取公式基本信息
	 * @param formula
	 * @param formulaInfo
	 * @param dataMap
	 */
	private void setFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo, Map<String, Map<String, Map<String, Object>>> dataMap) throws KDBizException {
		//公式基本信息
		formulaInfo.setOriginalCode(formula.getString("originalexp"));
		//优先取boid, 为0时取id
		long formulaBoId = formula.getLong("boid");
		// A zero boid falls back to the record's id, so the FormulaInfo id is the boid when it is
		// set and the id otherwise.
		if(formulaBoId == 0){
			formulaBoId = formula.getLong("id");
		}
		formulaInfo.setId(String.valueOf(formulaBoId));
		//设置是否分摊公式

		formulaInfo.setProrateItemFormula(false);
		//公式对象所有的Map数据
		Map<String, Map<String, Object>> bsItemMap = dataMap.get("bsitemkey");
		//快速对象添加属性薪酬项目
		bsItemMap.putAll(dataMap.get("bsattitemkey"));
		// bsItemMap is the map object held in dataMap itself, so the putAll above also adds the
		// bsattitemkey entries to the caller's map; if either key is absent from dataMap, the
		// putAll step fails with a NullPointerException.
		formulaInfo.setBsItemMap(bsItemMap);
		formulaInfo.setBsPropItemMap(dataMap.get("bspropitemkey"));
		formulaInfo.setSlItemMap(dataMap.get("salaryitemkey"));
		formulaInfo.setSpItemMap(dataMap.get("spitemkey"));
		formulaInfo.setFcMap(dataMap.get("funcKey"));
		formulaInfo.setDmMap(dataMap.get("dmkey"));
		formulaInfo.setAcMap(dataMap.get("ackey"));
		formulaInfo.setFtMap(dataMap.get("ftitemkey"));
		formulaInfo.setName(formula.getString("name"));
		//设置是否分摊公式
		if (SWCStringUtils.equals(formula.getString("usetype"), "1")) {
			// A usage type of "1" marks a prorate formula. It needs no salary item, and its result
			// type is fixed to num, with no name or unique code.
			formulaInfo.setProrateItemFormula(true);
			//设置结果数据类型,分摊结果数据类型，均为数值
			SalaryItem item = new SalaryItem();
			item.setType("num");
			formulaInfo.setSalaryItem(item);
		}
		else {
			formulaInfo.setProrateItemFormula(false);
			// 公式关联的薪酬项目不可用时抛出异常,提示检查审核状态或是否删除
			DynamicObject salaryItemObj = formula.getDynamicObject("salaryitem");
			// A formula without a usable salary item reference stops here with a business
			// exception before any splitting.
			if (Objects.isNull(salaryItemObj)) {
				StringBuilder msg = new StringBuilder(ResManager.loadKDString("公式基本信息中的薪酬项目不可用，请检查审核状态或是否删除。", "FormulaParseService_0", "swc-hsas-business"));
				throw new KDBizException(msg.toString());
			}
			String salaryItemName = salaryItemObj.getString("name");
			//设置薪酬项目结果数据类型
			SalaryItem item = new SalaryItem();
			item.setName(salaryItemName);
			item.setUniquecode(salaryItemObj.getString("uniquecode"));
			// The result type is derived from the item's data type id, mapped through
			// FormulaUtils.getShowTypeById.
			item.setType(FormulaUtils.getShowTypeById(salaryItemObj.getLong("datatype.id")));
			formulaInfo.setSalaryItem(item);
		}
	}
}
