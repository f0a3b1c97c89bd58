// Stand-in for the sibling module's SWCThreadPoolFactory: named pools that are real executors of the host's ThreadPools
// (so the runner waits for their tasks).
package kd.swc.hsbp.business.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>(16);

    private SWCThreadPoolFactory() {
    }

    public static ExecutorService getCommonExportThreadpool() {
        return pool("swc-common-export", 4);
    }

    public static ExecutorService getCommonAsyncThreadpool() {
        return pool("swc-common-async", 4);
    }

    public static ExecutorService getBizdataRecordQueryThreadpool() {
        return pool("swc-bizdatarecord-query", 4);
    }

    public static ExecutorService getPaysettingUpdateThreadpool() {
        return pool("swc-paysetting-update", 4);
    }

    public static ExecutorService getBankcardMatchThreadPool() {
        return pool("swc-bankcard-match", 4);
    }

    public static ExecutorService getAttIntegrateThreadPool() {
        return pool("swc-attintegrate", 2);
    }

    static ExecutorService pool(String name, int size) {
        return POOLS.computeIfAbsent(name, key -> ThreadPools.newExecutorService(key, size));
    }
}
