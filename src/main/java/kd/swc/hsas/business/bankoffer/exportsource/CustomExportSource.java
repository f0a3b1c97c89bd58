/*
 * Fills custom export fields by calling pluggable services. Each field's fieldSelect is the id of
 * a custom configuration: its number is the data key requested, and its fetchpath names a service
 * class that is created by reflection. The service returns a map of values keyed by data key for
 * each pay detail id. checkCustomData then either records an error or puts each value into the
 * shared data table at the field's seq. Errors from all fields are gathered in one list and added
 * to the fetch DTO at the end.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportEvent;
import kd.sdk.swc.hsas.service.api.IBankOfferExportService;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 自定义导出项值来源类
 */
public class CustomExportSource extends BaseExportSource {
    
    protected static final Log log = LogFactory.getLog(CustomExportSource.class);
    
    @Override
    public void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFileDTO) {
        List<Long> payDetailIds = fetchDTO.getPayDetailIds();
        HashBasedTable<Long, Integer, Object> dataTable = fetchDTO.getDataTable();
        List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(10);
        // Every fieldSelect must parse as a long id. A non-numeric one throws before any field is
        // processed, because this line is outside the per-field try.
        List<Long> ids = exportFileDTO.stream().map(data -> Long.parseLong(data.getFieldSelect())).collect(Collectors.toList());
        Map<String, DynamicObject> customDyMap = BankOfferHelper.getCustomDataMap(ids);
        exportFileDTO.forEach(data ->{
            //行字段
            String fieldSelect = data.getFieldSelect();
            // 行字段的数据
            Map<Long, Map<String, Object>> customDataMap = new HashMap<>(16);
            // If the configuration lookup fails early, customDataMap stays an empty map, so every
            // pay detail falls back to an empty-string value in checkCustomData.
            String number = "";
            try {
                DynamicObject cfg = customDyMap.get(fieldSelect);
                number = cfg.getString("number");
                //行字段
                IBankOfferExportService service = getService(cfg.getString("fetchpath"));
                List<String> keyList = new ArrayList<>(10);
                keyList.add(number);
                BankOfferExportEvent bankOfferExportEvent = new BankOfferExportEvent(payDetailIds,keyList);
                // A null service, meaning the class does not implement the interface, leaves a
                // null map, which checkCustomData also treats as no data.
                customDataMap = service != null ? service.fetchDataPayDetail(bankOfferExportEvent) : null;
            } catch (Exception e) {
                // 异常仅记录日志
                log.info("CustomExportSource error :{}", e.getMessage());
            }
            checkCustomData(data,payDetailIds, customDataMap,number, errorDTOS, dataTable);
        });
        fetchDTO.addExportErrorDTOS(errorDTOS);
    }
    
     
     /**
      * An empty class name throws a RuntimeException with a localized message, which the caller
      * catches. A class that is not an IBankOfferExportService yields null.
      */
     private IBankOfferExportService getService(String className) {
         if (SWCStringUtils.isEmpty(className)) {
             throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "swc-hsas-servicehelper", new Object[0]), className));
         } else {
             Object service = TypesContainer.createInstance(className);
             if (service instanceof IBankOfferExportService) {
                 return (IBankOfferExportService)service;
             }else {
                 return null;
             }
        
         }
     }
     
     /**
      * Each pay detail gets its own error message builder, so messages from different rows never
      * mix.
      */
     private void checkCustomData(BankOfferExportFiledDTO dto,List<Long> payDetailIds,Map<Long, Map<String, Object>> customDataMap,String number,List<BankOfferExportErrorDTO> errorDTOS,HashBasedTable<Long, Integer, Object> dataTable) {
         String filedName = dto.getFieldName();
         Boolean isCanNull = dto.getNull();
         String fieldValue = dto.getFieldValue();
         for(Long payDetailId : payDetailIds) {
             // 错误信息
             StringBuilder errorMsg = new StringBuilder();
             // 服务未取到数据时按空值处理
             Map<String, Object> map = customDataMap == null ? null : customDataMap.get(payDetailId);
             Object payDetailObjValue = "";
             if(map != null) {
                 payDetailObjValue = map.get(number);
             }
             // When the field may not be empty and BankOfferHelper.isNull reports the value as
             // empty, an error DTO is recorded for that pay detail and no cell is written.
             // Otherwise the value goes into the table at (payDetailId, seq).
             if(!isCanNull && BankOfferHelper.isNull(payDetailObjValue,filedName,fieldValue,errorMsg)) {
                 BankOfferHelper.getFiledLengthErrorDTO(errorMsg,payDetailId,errorDTOS);
             }else {
                 dataTable.put(payDetailId, dto.getSeq(), payDetailObjValue);
             }
         }
         
     }


}
