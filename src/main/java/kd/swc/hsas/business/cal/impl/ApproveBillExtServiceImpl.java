/*
 * Implements the approval-bill extension point with an empty afterSetApproveBillData hook, leaving
 * the event untouched.
 */
package kd.swc.hsas.business.cal.impl;

import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSetValueEvent;

public class ApproveBillExtServiceImpl implements IApproveBillExtService {
    @Override
    public void afterSetApproveBillData(CreateApproveBillSetValueEvent event) {
    }
}
