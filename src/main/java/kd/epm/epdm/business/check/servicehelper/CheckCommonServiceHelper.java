/*
 * Runs a deque of nodes through a fixed-size pool created for each call, counts finished and
 * successful nodes, and reports progress as nodes finish. The caller blocks until every submitted
 * node has finished or been skipped, and the deque is only read, never drained.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

/**
 * Runs task nodes on a thread pool.
 */
public class CheckCommonServiceHelper {

    public static <T> int batchRunOrgOrientGraphTaskNode(Deque<T> nodes, Consumer<T> worker) {
        // Uses the EPML_CHECK_BC pool size, with no progress callback and no stop check.
        return batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum.EPML_CHECK_BC, nodes, worker, null, null);
    }

    /**
     * Runs every node; reports the number of finished nodes and null when all are done. Nodes not
     * yet started are skipped once stop returns true. Returns the number of nodes that ran without
     * an exception.
     */
    public static <T> int batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum poolDef, Deque<T> nodes, Consumer<T> worker,
                                                         Consumer<Integer> progress, Predicate<Integer> stop) {
        ExecutorService pool = Executors.newFixedThreadPool(poolDef.getSize());
        AtomicInteger done = new AtomicInteger();
        AtomicInteger success = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (T node : nodes) {
                futures.add(pool.submit(() -> {
                    // Checked when the node starts, against the count finished so far; a skipped
                    // node counts neither as done nor as a success and reports no progress.
                    if (stop != null && stop.test(done.get())) {
                        return;
                    }
                    try {
                        worker.accept(node);
                        success.incrementAndGet();
                    } finally {
                        // Runs even when the worker throws, so done counts failures too; the
                        // callback runs on the pool thread, so calls can overlap and arrive out of
                        // order.
                        int n = done.incrementAndGet();
                        if (progress != null) {
                            progress.accept(n);
                        }
                    }
                }));
            }
            for (Future<?> f : futures) {
                try {
                    // A worker exception comes back here and is swallowed. For example, with 5
                    // nodes of which 2 throw, the method returns 3.
                    f.get();
                } catch (Exception ignore) {
                    // counted as not successful
                }
            }
        } finally {
            pool.shutdown();
        }
        if (progress != null) {
            // Final signal, sent after all nodes are over.
            progress.accept(null);
        }
        return success.get();
    }
}
