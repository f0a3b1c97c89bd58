/*
 * Abstract base for the sources that fill export field values. Each subclass implements
 * getExportData to write values for the fetched pay detail rows. The base holds the export
 * template and the set of file head field names, which are set from outside and read by subclasses
 * through the getters.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;

/**
 * 导出字段值数据来源抽象类
 */
public abstract class BaseExportSource{
    
    // 导出文件头字段集合
    private Set<String> fileHeadSet;
    // 导出模板
    private DynamicObject bankOfferTpl;
    
    /**
     * 获取导出数据
     * @param fetchDTO
     * @param exportFileDTO
     */
    public abstract void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFileDTO);

    public Set<String> getFileHeadSet() {
        return fileHeadSet;
    }

    public void setFileHeadSet(Set<String> fileHeadSet) {
        this.fileHeadSet = fileHeadSet;
    }

    public DynamicObject getBankOfferTpl() {
        return bankOfferTpl;
    }

    public void setBankOfferTpl(DynamicObject bankOfferTpl) {
        this.bankOfferTpl = bankOfferTpl;
    }
  

}
