/*
 * Runs rule-based card matching for the details held in an AssignBankCardType. The list is cut
 * into batches of 500, and each batch goes to a worker on the bank card match thread pool. The
 * call then blocks on a latch sized to the batch count. It returns the same AssignBankCardType
 * instance given to the constructor, which each worker also receives.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 根据规则为明细匹配银行卡
 */
public class MatchBankCardByRuleService {

    private static final Log logger = LogFactory.getLog(MatchBankCardByRuleService.class);

    /**
     * 每个线程处理的批量数据
     */
    private static final int batchSize = 500;

    /**
     * 存放整个过程的所有信息
     */
    private AssignBankCardType assignBankCardType;

    public MatchBankCardByRuleService(AssignBankCardType assignBankCardType) {
        this.assignBankCardType = assignBankCardType;
    }

    /**
     * 根据规则进行银行卡分配
     * 
     * @return 分配过程数据
     */
    public AssignBankCardType matchBankCardByRule() {
        // 获取需按规则匹配的明细
        List<AssignBankCardDTO> detailCardMatchByRuleList = assignBankCardType.getDetailCardMatchByRule();

        // 分割
        List<List<AssignBankCardDTO>> dtoSplits = SWCListUtils.split(detailCardMatchByRuleList, batchSize);

        // 并行处理
        CountDownLatch countDownLatch = new CountDownLatch(dtoSplits.size());
        // Captured on the calling thread and handed to every worker, so the pool threads work with
        // the caller's request context.
        RequestContext requestContext = RequestContext.get();
        dtoSplits.forEach(dtoSplit -> {
            MatchBankCardByRuleThread matchBankCardByRuleThread =
                new MatchBankCardByRuleThread(requestContext, countDownLatch, dtoSplit, assignBankCardType);
            SWCThreadPoolFactory.getBankcardMatchThreadPool().execute(matchBankCardByRuleThread);
        });

        // If the split yields no batches, the latch starts at zero and the await returns true at
        // once.
        try {
            // The wait grows by five seconds per batch, e.g. 1,200 details give 3 batches and 15
            // seconds. On timeout the method keeps waiting until every worker has finished before
            // the object is returned.
            boolean success = countDownLatch.await(5 * dtoSplits.size(), TimeUnit.SECONDS);
            if (success) {
                logger.info("All details match success.");
            } else {
                logger.info("Some details have error.");
                countDownLatch.await();
            }
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the error is logged and the object is returned
            // without waiting further for the workers.
            logger.error("Details match error:", e);
        }
        return assignBankCardType;
    }

}
