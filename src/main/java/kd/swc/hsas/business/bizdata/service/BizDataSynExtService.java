/*
 * Its afterBizDataList hook writes a fixed info line without reading the event, and returns.
 */
package kd.swc.hsas.business.bizdata.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;

/**
 * 业务数据同步扩展点的默认实现：只记录日志，不改动事件
 */
public class BizDataSynExtService implements IBizDataSynExtService {

    private static final Log log = LogFactory.getLog(BizDataSynExtService.class);

    @Override
    public void afterBizDataList(AfterBizDataListEvent event) {
        log.info("method afterBizDataList called");
    }
}
