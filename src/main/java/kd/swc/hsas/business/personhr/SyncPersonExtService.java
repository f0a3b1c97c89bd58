/*
 * Supplies the person-sync hook object whose initialization and after-copy callbacks leave their
 * events as they were, so synchronization proceeds with no extra handling.
 */
package kd.swc.hsas.business.personhr;

import kd.sdk.swc.hsas.business.extpoint.person.ISyncPersonExtService;
import kd.sdk.swc.hsas.common.events.person.AfterSyncPersonCopyEvent;
import kd.sdk.swc.hsas.common.events.person.InitSyncPersonEvent;

/**
 * 人员同步扩展服务的默认实现，不做任何处理
 */
public class SyncPersonExtService implements ISyncPersonExtService {
    @Override
    public void initSyncPerson(InitSyncPersonEvent initSyncPersonEvent) {

    }

    @Override
    public void afterSyncPersonCopy(AfterSyncPersonCopyEvent afterSyncPersonCopyEvent) {

    }
}
