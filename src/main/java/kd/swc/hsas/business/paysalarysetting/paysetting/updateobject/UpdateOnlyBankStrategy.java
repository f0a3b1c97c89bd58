/*
 * Refreshes the bank card references on a pay setting's entries against the person's current card
 * list and changes nothing else. Through the shared observer it reports when no entry changed or
 * when a card has disappeared.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;

/**
 * 手动维护的发放设置只更新银行卡：分录上的银行卡换成该卡的最新版本，卡已删除时清空
 */
public class UpdateOnlyBankStrategy extends BasePaySettingStrategy {

    public UpdateOnlyBankStrategy(ErrorResultObserver observer) {
        this.OBSERVER = observer;
    }

    @Override
    public boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO) {
        DynamicObject paySetting = updatePaySettingDTO.getPaySetting();
        DynamicObject salaryFile = updatePaySettingDTO.getSalaryFile();
        List<DynamicObject> perBankCardList = updatePaySettingDTO.getPerBankCardList();
        DynamicObjectType cardType = (DynamicObjectType) EntityMetadataCache.getDataEntityType("hrpi_perbankcard");
        boolean isChange = false;
        boolean isCardDeleted = false;
        // Entries without a card (id 0) are skipped. A listed card matches by its own id, by its
        // sourcevid, or by the same nonzero boid, and the first match in list order wins.
        for (DynamicObject entry : paySetting.getDynamicObjectCollection("entryentity")) {
            long cardId = entry.getLong("perbankcard.id");
            if (cardId == 0L) {
                continue;
            }
            long cardBoId = entry.getLong("perbankcard.boid");
            DynamicObject currentCard = null;
            for (DynamicObject card : perBankCardList) {
                if (card.getLong("id") == cardId || card.getLong("sourcevid") == cardId
                        || (cardBoId != 0L && card.getLong("boid") == cardBoId)) {
                    currentCard = card;
                    break;
                }
            }
            // With no match the reference is cleared; this still counts as a change, so the
            // setting is saved and a BANK_CARD_DELETE warning is added.
            if (currentCard == null) {
                entry.set("perbankcard", null);
                isCardDeleted = true;
                isChange = true;
            } else if (currentCard.getLong("sourcevid") != 0L && currentCard.getLong("sourcevid") != cardId) {
                entry.set("perbankcard", new DynamicObject(cardType, currentCard.getLong("sourcevid")));
                isChange = true;
            }
        }
        // Returning false tells the service that this setting needs no save.
        if (!isChange) {
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD);
            return false;
        }
        if (isCardDeleted) {
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, UpdatePaySettingErrorEnum.BANK_CARD_DELETE);
        }
        updatePaySettingDTO.setPaySetting(paySetting);
        return true;
    }
}
