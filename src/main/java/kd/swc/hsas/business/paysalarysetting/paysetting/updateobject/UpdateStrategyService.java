/*
 * Sends each DTO to one of two strategy instances and exposes the reasons they recorded.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.List;

import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;

/**
 * 按更新方式选择发放设置更新策略，并收集不更新的原因
 */
public class UpdateStrategyService {

    /**
     * Both strategies share this one observer, so its error list builds up across every call made
     * on this service instance.
     */
    private final ErrorResultObserver observer = new ErrorResultObserver();

    private final BasePaySettingStrategy onlyBankStrategy = new UpdateOnlyBankStrategy(observer);

    private final BasePaySettingStrategy coverStrategy = new UpdateCoverStrategy(observer);

    /**
     * 返回 true 表示该发放设置无需保存（未更新或更新失败）
     */
    public boolean updatePaySetting(UpdatePaySettingDTO updatePaySettingDTO) {
        // Any type other than UPDATE_ONLY_BANK, including null, goes to the cover strategy.
        BasePaySettingStrategy strategy = updatePaySettingDTO.getUpdateType() == UpdatePaySettingEnum.UPDATE_ONLY_BANK
                ? onlyBankStrategy : coverStrategy;
        // Negated so that true means skip: a strategy returns true when it changed the setting.
        return !strategy.strategyMethod(updatePaySettingDTO);
    }

    public List<UpdateErrorResult> getUpdateErrorResultList() {
        return observer.getErrorList();
    }
}
