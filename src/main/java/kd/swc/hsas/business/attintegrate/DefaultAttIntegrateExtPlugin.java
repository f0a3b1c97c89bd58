/*
 * Default implementation of the attendance integration extension point. Its afterCreateBizData
 * hook only writes an info log line and leaves the event unchanged.
 */
package kd.swc.hsas.business.attintegrate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;
import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;

public class DefaultAttIntegrateExtPlugin implements IAttIntegrateExtPlugin {
    private static final Log log = LogFactory.getLog(DefaultAttIntegrateExtPlugin.class);

    @Override
    public void afterCreateBizData(AfterCreateBizDataEvent evt) {
        log.info("method afterCreateBizData called");
    }
}
