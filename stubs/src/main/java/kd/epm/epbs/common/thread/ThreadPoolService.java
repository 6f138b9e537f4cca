// Stand-in for the maker's shared library: thread pools running tasks in this process.
package kd.epm.epbs.common.thread;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

public final class ThreadPoolService {

    private static final Map<EpbsThreadPoolDefEnum, ThreadPoolService> POOLS = new EnumMap<>(EpbsThreadPoolDefEnum.class);

    private final ExecutorService executor;

    private ThreadPoolService(EpbsThreadPoolDefEnum def) {
        executor = Executors.newFixedThreadPool(def.getSize(), r -> {
            Thread t = new Thread(r, "epbs-" + def.name().toLowerCase());
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized ThreadPoolService getInstance(EpbsThreadPoolDefEnum def) {
        return POOLS.computeIfAbsent(def, ThreadPoolService::new);
    }

    /** Runs every task in the pool and waits for all of them. */
    public void batchExecute4Await(List<Runnable> tasks) {
        List<Future<?>> futures = new ArrayList<>();
        for (Runnable task : tasks) {
            futures.add(executor.submit(task));
        }
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
