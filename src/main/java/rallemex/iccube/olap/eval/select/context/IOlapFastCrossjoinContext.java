package rallemex.iccube.olap.eval.select.context;

import java.util.concurrent.ForkJoinPool;

import org.jetbrains.annotations.Nullable;

/**
 * The evaluation context handed in by the caller: the crossjoin settings, and the calculation's pool,
 * housekeepers and cancellation.
 */
public interface IOlapFastCrossjoinContext {
   int getNeCjMaxBatchCount();

   int getNeCjBatchSize();

   int getNeCjMaxPrefetchedQueueSize();

   int getNeCjMaxPrefetchedTuples();

   int getNeCjThreadCount();

   void setReducerMTPool(@Nullable ForkJoinPool pool);

   void registerHousekeeper(Runnable housekeeper);

   void setStopCalculating();
}
