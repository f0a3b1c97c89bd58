/*
 * Runs one batch of bank card matching on a worker thread. It installs a copy of the caller's
 * request context, matches each DTO with a new strategy and records each outcome in the shared
 * AssignBankCardType, whose result lists are synchronized. The latch is counted down whatever
 * happens, so a waiting caller is released even after an error.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 一批明细按规则匹配银行卡，结果写入过程数据，结束时计数器减一
 */
public class MatchBankCardByRuleThread implements Runnable {

    private static final Log logger = LogFactory.getLog(MatchBankCardByRuleThread.class);

    private final RequestContext requestContext;

    private final CountDownLatch countDownLatch;

    private final List<AssignBankCardDTO> dtoList;

    private final AssignBankCardType assignBankCardType;

    public MatchBankCardByRuleThread(RequestContext requestContext, CountDownLatch countDownLatch,
            List<AssignBankCardDTO> dtoList, AssignBankCardType assignBankCardType) {
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.dtoList = dtoList;
        this.assignBankCardType = assignBankCardType;
    }

    @Override
    public void run() {
        try {
            // Done before matching so that the strategy works under the caller's context on this
            // thread.
            RequestContext.copyAndSet(requestContext);
            MatchBankCardByRuleStrategy strategy = new MatchBankCardByRuleStrategy();
            for (AssignBankCardDTO dto : dtoList) {
                assignBankCardType.addMatchResult(dto, strategy.matchBankCard(dto));
            }
        } catch (Exception e) {
            // An exception ends the rest of the batch, and DTOs not yet reached get neither a
            // success nor a failure entry.
            logger.error("MatchBankCardByRuleThread error", e);
        } finally {
            countDownLatch.countDown();
        }
    }
}
