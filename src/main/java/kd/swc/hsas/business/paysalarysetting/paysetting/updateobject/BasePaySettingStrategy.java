/*
 * Base for pay setting update strategies; each one decides, for a single DTO, whether its pay
 * setting changed.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;

/**
 * 发放设置更新策略：返回 true 表示发放设置已更新、需要保存，不更新的原因记录到观察者
 */
public abstract class BasePaySettingStrategy {

    /**
     * Assigned in each subclass constructor.
     */
    protected ErrorResultObserver OBSERVER;

    public abstract boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO);
}
