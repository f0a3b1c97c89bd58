/*
 * Carries the state of one bank offer export run between processing steps. The request context,
 * batch export parameters, export template object and DTO, the set of field codes to export and
 * the export field configuration come in through the constructor. The head table, data table,
 * field data type table and read limit are filled later through setters. Every accessor hands out
 * the stored reference without copying, so all steps share and change the same objects.
 */
package kd.swc.hsas.business.bankoffer.vo.exportPackage;

import com.google.common.collect.HashBasedTable;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;

/**
 * Plain mutable holder with no validation; any field may be null, and no access is synchronized.
 */
public class DataPackage {
	//线程上下文
	private RequestContext requestContext ;
	//批量导出参数
	private BankOfferBatchExportDTO batchExport ;
	//导出方案
	private DynamicObject bankOfferTpl;
	//导出方案模板数据
	private BankOfferSelectTplDTO selectTpl ;
	//需要导出的字段编码
	private Set<String> fileTableHeadSet ;
	//导出配置字段
	private List<BankOfferExportFiledDTO> exportFiledDTO;
	//文件宽表头行字段
	private HashBasedTable<Long,String,Object> headTable ;
	//文件宽表数据
	private HashBasedTable<Long,Integer,Object> dataTable ;
	//字段数据类型表
	private HashBasedTable<String,String,String> filedDataTypeTable ;
	//读取数据的总范围
	private Integer limitSeq ;
	/**
	 * Stores the six given references as they are; headTable, dataTable, filedDataTypeTable and
	 * limitSeq stay null until their setters run, so their getters return null before then.
	 */
	public DataPackage(RequestContext requestContext, BankOfferBatchExportDTO batchExport, DynamicObject bankOfferTpl,
                       Set<String> fileTableHeadSet, BankOfferSelectTplDTO selectTpl, List<BankOfferExportFiledDTO> exportFiledDTO) {
		super();
		this.requestContext = requestContext;
		this.batchExport = batchExport;
		this.bankOfferTpl = bankOfferTpl;
		this.fileTableHeadSet = fileTableHeadSet;
		this.selectTpl = selectTpl;
		this.exportFiledDTO = exportFiledDTO ;
	}
	public RequestContext getRequestContext() {
		return requestContext;
	}
	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}
	public BankOfferBatchExportDTO getBatchExport() {
		return batchExport;
	}
	public void setBatchExport(BankOfferBatchExportDTO batchExport) {
		this.batchExport = batchExport;
	}
	public DynamicObject getBankOfferTpl() {
		return bankOfferTpl;
	}
	public void setBankOfferTpl(DynamicObject bankOfferTpl) {
		this.bankOfferTpl = bankOfferTpl;
	}
	public Set<String> getFileTableHeadSet() {
		return fileTableHeadSet;
	}
	public void setFileTableHeadSet(Set<String> fileTableHeadSet) {
		this.fileTableHeadSet = fileTableHeadSet;
	}

	public BankOfferSelectTplDTO getSelectTpl() {
		return selectTpl;
	}
	public void setSelectTpl(BankOfferSelectTplDTO selectTpl) {
		this.selectTpl = selectTpl;
	}
	public List<BankOfferExportFiledDTO> getExportFiledDTO() {
		return exportFiledDTO;
	}
	public void setExportFiledDTO(List<BankOfferExportFiledDTO> exportFiledDTO) {
		this.exportFiledDTO = exportFiledDTO;
	}
	/**
	 * Row keys are Long and column keys String; null until setHeadTable is called.
	 */
	public HashBasedTable<Long, String, Object> getHeadTable() {
		return headTable;
	}
	public void setHeadTable(HashBasedTable<Long, String, Object> headTable) {
		this.headTable = headTable;
	}
	/**
	 * Columns here are Integer positions rather than String codes, unlike the head table.
	 */
	public HashBasedTable<Long, Integer, Object> getDataTable() {
		return dataTable;
	}
	public void setDataTable(HashBasedTable<Long, Integer, Object> dataTable) {
		this.dataTable = dataTable;
	}
	/**
	 * Boxed Integer: unboxing it to int while it is still unset throws NullPointerException.
	 */
	public Integer getLimitSeq() {
		return limitSeq;
	}
	public void setLimitSeq(Integer limitSeq) {
		this.limitSeq = limitSeq;
	}
	public HashBasedTable<String, String, String> getFiledDataTypeTable() {
		return filedDataTypeTable;
	}
	public void setFiledDataTypeTable(HashBasedTable<String, String, String> filedDataTypeTable) {
		this.filedDataTypeTable = filedDataTypeTable;
	}
	
	
}
