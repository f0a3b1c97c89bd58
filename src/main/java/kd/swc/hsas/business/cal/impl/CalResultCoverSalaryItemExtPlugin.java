/*
 * Implements the calculation-result cover salary-item extension point; fillExtSalaryItem only
 * writes one info log line and adds nothing to the event.
 */
package kd.swc.hsas.business.cal.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin;

/**
 * 计算结果覆盖薪酬项目扩展
 *
 */
public class CalResultCoverSalaryItemExtPlugin implements ICalResultCoverSalaryItemExtPlugin {

    private static final Log log = LogFactory.getLog(CalResultCoverSalaryItemExtPlugin.class);

    @Override
    public void fillExtSalaryItem(CalResultCoverSalaryItemEvent event) {
        // The log line is the only trace that the hook was reached.
        log.info("进入计算结果覆盖薪酬项目扩展埋点");
    }
}
