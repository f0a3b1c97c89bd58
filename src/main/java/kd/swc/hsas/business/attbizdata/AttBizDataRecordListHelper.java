/*
 * Declares a list page helper class whose only member is its own logger.
 */
package kd.swc.hsas.business.attbizdata;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * List页面帮助类
 *
 */
public class AttBizDataRecordListHelper {
    
    private static final Log LOGGER = LogFactory.getLog(AttBizDataRecordListHelper.class);
}
