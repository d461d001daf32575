package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.IOlapFastCrossjoinContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Calcul parallèle du crossjoin non-empty :<br>
 * une tâche (prod/cons) par tuple du premier set, lancées peu à peu.<br>
 * <br>
 * Les tuples sont pré-calculés et groupés en Batch de batchSize tuples.<br>
 * Chaque queue mémorise au plus batchCount batchs.<br>
 * <br>
 * Le nombre de tâches parallèles suit PARALLELISM_LEVELS[firstset-tupleidx] puis n'est plus limité.<br>
 * <br>
 */
public final class CjFastBatchedParallelIterator implements CjFastActualBaseIterator {
   public static final Logger LOGGER = OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN;
   static final AtomicInteger TEST_RESET_COUNT = new AtomicInteger();
   static final int[] PARALLELISM_LEVELS = new int[]{1, 2, 2, 4, 4, 8, 8};

   /**
    * ForkJoinPool.commonPool = -2<br>
    * new ForkJoinPool() = -1<br>
    *
    * @hidden
    */
   @Nullable public static Integer TEST_N_THREADS = null;
   /**
    * @hidden
    */
   @Nullable public static Integer TEST_BATCH_SIZE = null;

   /**
    * softly limit max number of pre-fetched combination tuples: only checked before starting new tasks
    */
   private final int maxPrefetchTuplesCount;
   /**
    * max number of queues in the prefetch queue
    */
   private final int maxPrefetchQueueSize;
   /**
    * hardly limit max number of batched precalculated tuples per queue, cannot be exceeded
    */
   private final int batchCount;
   /**
    * number of tuples per batch
    */
   private final int batchSize;
   private final ForkJoinPool pool;
   private final IOlapFastCrossjoinContext context;
   /**
    * Iterator used directly when not parallel, copied for each first set tuple otherwise
    */
   private final ICjFastActualIterator theOne;
   /**
    * max item fetches from the iterator (-1: no limit)
    */
   private final int itemLimit;
   private final boolean isAsynchronous;
   /**
    * <b>Attention, non protéger si non utilisé par thread principal</b> !!
    */
   CrossjoinFirstSetIterator.IteratorQueue.Batch currentBatch;
   /**
    * <b>Attention, non protéger si non utilisé par thread principal</b> !!<br>
    * Utilisé par le thread principal !!
    */
   private CrossjoinFirstSetIterator batchIterator;
   private int combinationCount = 0;
   private int statsFromIteration;
   /**
    * asynchronous close order, calculation should stop
    */
   private volatile boolean stopCalculating;

   public CjFastBatchedParallelIterator(
         IOlapFastCrossjoinContext context,
         ICjFastActualIterator theOne,
         int itemLimit,
         boolean parallel
   ) {
      this.context = context;
      this.theOne = theOne;
      this.itemLimit = itemLimit;
      this.batchCount = context.getNeCjMaxBatchCount();
      this.batchSize = TEST_BATCH_SIZE == null ? context.getNeCjBatchSize() : TEST_BATCH_SIZE;
      // At least two queues can be prefetched, and at least one tuple.
      this.maxPrefetchQueueSize = Math.max(2, context.getNeCjMaxPrefetchedQueueSize());
      this.maxPrefetchTuplesCount = Math.max(1, context.getNeCjMaxPrefetchedTuples());
      int threadCount = TEST_N_THREADS == null ? context.getNeCjThreadCount() : TEST_N_THREADS;
      this.pool = createPool(context, parallel, threadCount);
      // A single-thread pool counts as asynchronous: theOne is consumed directly, with no
      // per-tuple copies.
      this.isAsynchronous = !parallel || pool.getParallelism() == 1;
      this.batchIterator = new CrossjoinFirstSetIterator();
      this.context.registerHousekeeper(() -> {
         OlapLoggers.MDX_EVALUATION.debug("[fast-crossjoin] parallel iterator housekeeping");
         closeSafely();
      });
      LOGGER.debug("[fast-crossjoin] create batch iterator for non-empty processing p=" + !this.isAsynchronous
            + ", t=" + pool.getParallelism());
   }

   private ForkJoinPool createPool(IOlapFastCrossjoinContext context, boolean parallel, int threadCount) {
      ForkJoinPool pool;
      if (parallel && threadCount != 1) {
         switch (threadCount) {
            case -2:
               pool = ForkJoinPool.commonPool();
               break;
            case -1:
               pool = new ForkJoinPool();
               break;
            default:
               // Any other value, including 0, still gets at least 2 threads. A count of 1 goes to
               // the single-thread branch.
               pool = new ForkJoinPool(Math.max(2, threadCount));
               break;
         }
         context.setReducerMTPool(pool);
      } else {
         context.setReducerMTPool(null);
         // Even without parallelism, a one-thread pool runs the producer, so the main thread only
         // consumes.
         pool = new ForkJoinPool(1);
      }
      return pool;
   }

   /**
    * Try to cancel calculation when task(s) throw an exception, cause it does not make sense to continue.
    */
   private void closeSafelyOnException(Throwable ex) {
      if (!stopCalculating) {
         // if we reach here we are in truly unexpected situation
         OlapLoggers.MDX_EVALUATION.error("[mdx] parallel non-empty crossjoin unexpected exception", ex);
      }
      closeSafely();
   }

   /**
    * Close after site produces last tuple or after reception of a calculation-canceled
    * asynchronous notification
    */
   public void closeSafely() {
      try {
         // Only the first call acts, so repeated closes from the housekeeper, the end of iteration
         // or errors do nothing.
         if (!stopCalculating) {
            this.stopCalculating = true;
            this.context.setStopCalculating();
            // The common pool is shared by the whole JVM and is never shut down.
            if (pool != ForkJoinPool.commonPool()) {
               pool.shutdownNow();
            }
         }
      } catch (Exception ignore) {
         // ignored
      }
   }

   public int getCombinationCount() {
      return combinationCount;
   }

   @Override public void reset() {
      // A closed iterator has shut its pool down, so it cannot be restarted.
      if (stopCalculating) {
         throw new RuntimeException("can not reset a consumed CJFastIterator");
      }
      TEST_RESET_COUNT.incrementAndGet();
      batchIterator.abandon();
      theOne.reset();
      combinationCount = 0;
      batchIterator = new CrossjoinFirstSetIterator();
      currentBatch = null;
      statsFromIteration = 0;
   }

   @Override public boolean isEmpty() {
      return theOne.isEmpty();
   }

   /**
    * @return null at the end
    */
   @Override @Nullable public OlapTuple next() {
      // An itemLimit of -1 means no limit. Reaching the limit stops all producers.
      if (itemLimit != -1 && combinationCount >= itemLimit) {
         closeSafely();
         return null;
      }
      // The first call starts queue 0 and waits for its first batch. If there is none, the
      // iterator is completed at once.
      if (!batchIterator.init) {
         batchIterator.init();
         doNextBatch();
      }
      if (batchIterator.completed) {
         return null;
      }
      OlapTuple next = doNext();
      if (next != null) {
         combinationCount++;
      }
      // The end of the tuples also shuts the pool down, so idle producers do not linger.
      if (next == null) {
         closeSafely();
      }
      return next;
   }

   @Nullable public OlapTuple doNext() {
      while (batchIterator != null && !stopCalculating) {
         if (currentBatch == null) {
            // doNextBatch returns true when there is no batch, so null ends the iteration.
            if (doNextBatch()) {
               return null;
            }
         }
         OlapTuple tuple = currentBatch.getNextTuple();
         if (tuple != null) {
            return tuple;
         } else {
            currentBatch = null;
         }
      }
      return null;
   }

   /**
    * @return true when there is no more batch
    */
   private boolean doNextBatch() {
      try {
         currentBatch = batchIterator.getNextBatch();
         if (currentBatch != null) {
            return false;
         }
         batchIterator.completed = true;
         return true;
      } catch (InterruptedException | RejectedExecutionException ex) {
         closeSafelyOnException(ex);
         return true;
      } catch (RuntimeException ex) {
         closeSafely();
         throw ex;
      }
   }

   /**
    * Si en mode {@link #isAsynchronous}, retourne {@link #theOne}, sinon
    * retourne une copie de {@link #theOne} limitée au tuple tupleIdx du premier set.
    *
    * @return l'itérateur à utiliser
    */
   private ICjFastActualIterator createForTupleIdx(int tupleIdx) {
      if (this.isAsynchronous) {
         // en version asynchrone, il n'y a pas besoin de dupliquer l'itérateur
         return this.theOne;
      }
      // Each parallel queue gets its own copy, restricted to one first-set tuple and reset before
      // use.
      ICjFastActualIterator iter = this.theOne.newCopy();
      iter.setIterateOnly(tupleIdx);
      iter.reset();
      return iter;
   }

   @Override public void doneForLog() {
      logInfo(OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN, "?");
   }

   @Override public void logInfo(Logger logger, String infoSize) {
      logger.info("[fast-crossjoin] (parallel)          configuration : "
            + CdStringUtils.formatForLogs(pool.getParallelism())
            + "/" + CdStringUtils.formatForLogs(batchSize)
            + "/" + CdStringUtils.formatForLogs(batchCount)
      );
      logger.info("[fast-crossjoin] (parallel)           combinations : " + CdStringUtils.formatForLogs(combinationCount));
      logger.info("[fast-crossjoin] (parallel)         from iteration : " + CdStringUtils.formatForLogs(statsFromIteration));
   }

   /**
    * @hidden
    */
   public ForkJoinPool getPoolForTest() {
      return pool;
   }

   /**
    * Une ou plusieurs tâches sur les tuples du premier set, prod/cons par tâches.<br>
    * Une tache donc un iterateur, donc pas besoin de sync sur prod/cons.
    */
   public class CrossjoinFirstSetIterator {
      private final Object LOCK = new Object();
      private final AtomicBoolean processingPrefetchQueue = new AtomicBoolean(false);
      /**
       * For prefetch tuples for each task on different set[0].
       */
      private final ConcurrentLinkedQueue<IteratorQueue> prefetchQueue = new ConcurrentLinkedQueue<>();
      /**
       * check if iterator is initialized and ready for next call
       */
      public boolean init;
      public boolean completed;
      /**
       * queue on current set[0] index being consumed,
       * to be used by main thread
       */
      private IteratorQueue currentPrefetchQueue;
      /**
       * le dernier id set[0] lancé, incrémenté sous LOCK
       */
      private volatile int firstOneTupleIdx = 0;
      /**
       * Nombre max de tâches "actives", qui produisent des batchs.
       */
      private int maxParallelQueueTasks;
      /**
       * set by reset: the producers of this iterator stop as on stopCalculating, without closing the pool
       */
      private volatile boolean abandoned;

      CrossjoinFirstSetIterator() {
      }

      /**
       * Stops the producers, and waits for the one of the queue being consumed, which may read theOne.
       */
      void abandon() {
         abandoned = true;
         while (currentPrefetchQueue != null && currentPrefetchQueue.isActive()) {
            LockSupport.parkNanos(1_000_000);
         }
      }

      void init() {
         if (!init) {
            init = true;
            // Queue 0 is eager: its producer runs till the end, because the main thread consumes
            // it first.
            this.currentPrefetchQueue = new IteratorQueue(0, true);
         }
      }

      /**
       * @return null when there is no more batch
       */
      @Nullable IteratorQueue.Batch getNextBatch() throws InterruptedException {
         if (currentPrefetchQueue == null) {
            currentPrefetchQueue = getNextQueue();
            if (currentPrefetchQueue == null) {
               return null;
            }
         }
         IteratorQueue.Batch nextBatch = currentPrefetchQueue.getNextBatch();
         // After the last batch of a queue, the next call moves on to the next first-set tuple's
         // queue. This keeps the result in first-set order.
         if (nextBatch.isLast) {
            currentPrefetchQueue = null;
         }
         return nextBatch;
      }

      @Nullable private IteratorQueue getNextQueue() {
         return fillPrefetchQueue(true);
      }

      /**
       * <b>can be called concurrently by main thread and iterateur tuple processing tasks</b>
       * <p>
       * Starts new prod/cons tasks as limits allow and returns the next queue when requested.
       * Does nothing in asynchronous mode.
       */
      @Nullable private IteratorQueue fillPrefetchQueue(boolean requestQueue) {
         // In asynchronous mode no extra queue is ever created. The queue built in init() reads
         // theOne unrestricted, so it alone yields every tuple.
         if (stopCalculating || abandoned || isAsynchronous) {
            return null;
         }
         // This guard never blocks. A producer that loses it returns at once, while the main
         // thread first tries a ready queue and otherwise waits on LOCK.
         boolean acquired = processingPrefetchQueue.compareAndSet(false, true);
         if (!acquired) {
            // another thread is filling the queue: take an already prepared queue if any
            if (!requestQueue) {
               return null;
            }
            IteratorQueue iter = prefetchQueue.poll();
            if (iter != null) {
               return iter;
            }
         }
         synchronized (LOCK) {
            try {
               int firstTupleIdxSize = CjFastBatchedParallelIterator.this.theOne.getNumberOfTuplesFirstIterator();
               if (maxParallelQueueTasks != Integer.MAX_VALUE) {
                  // Once the launched index reaches PARALLELISM_LEVELS.length, the limit becomes
                  // Integer.MAX_VALUE and is never recomputed. Example: index 3 allows 4 tasks,
                  // and index 7 or more removes this limit.
                  maxParallelQueueTasks = firstOneTupleIdx < PARALLELISM_LEVELS.length ?
                                          PARALLELISM_LEVELS[firstOneTupleIdx] : Integer.MAX_VALUE;
               }
               // purge finished and consumed queues
               prefetchQueue.removeIf(IteratorQueue::isFinishedAndEmpty);
               // count queues currently producing
               int activeQueues = 0;
               for (IteratorQueue q : prefetchQueue) {
                  if (q.isActive()) {
                     activeQueues++;
                  }
               }
               // limit max number of prefetched tuples
               if (prefetchQueue.stream().mapToInt(e -> e.totalTuples.get()).sum() < maxPrefetchTuplesCount) {
                  // Parallelism times two still caps the count. Example: 4 threads, level 2 and 1
                  // active queue allow 1 new task. A negative result starts nothing.
                  int newTasks = Math.min(maxParallelQueueTasks, pool.getParallelism() * 2) - activeQueues;
                  // first restart existing queues
                  for (IteratorQueue q : prefetchQueue) {
                     if (newTasks <= 0) {
                        break;
                     }
                     if (!q.tryProducingNextBatches()) {
                        continue; // skip queue not accepting production
                     }
                     newTasks--;
                  }
                  // then add queues on next set[0] tuples
                  int prefetchQueueSize = prefetchQueue.size();
                  // The conditions short-circuit in order, so newTasks is only decremented when
                  // there is room and firstOneTupleIdx only advances when a queue is really added.
                  // Example: with an empty prefetch queue, maxPrefetchQueueSize 2, newTasks 1 and
                  // 5 first-set tuples, queue 1 is added, then newTasks reaches 0 and the index
                  // stays at 1.
                  while (prefetchQueueSize++ < maxPrefetchQueueSize && newTasks-- > 0 && ++firstOneTupleIdx < firstTupleIdxSize) {
                     prefetchQueue.add(new IteratorQueue(firstOneTupleIdx, false));
                  }
               }
               return requestQueue ? prefetchQueue.poll() : null;
            } finally {
               // Only the thread that set the flag clears it, so a thread entering after a lost
               // race cannot release another thread's claim.
               if (acquired) {
                  processingPrefetchQueue.set(false);
               }
            }
         }
      }

      final class IteratorQueue {
         final int firstSetTupleIdx;
         final AtomicInteger totalTuples = new AtomicInteger();
         private final ICjFastActualIterator subIterator;
         private final ArrayBlockingQueue<Batch> batchQueue;
         private final AtomicBoolean producingBatches = new AtomicBoolean(false);
         private volatile boolean requestProduceTillEnd;
         private volatile boolean produceTillEnd;
         private volatile boolean producedLastBatch;

         IteratorQueue(int firstSetTupleIdx, boolean eager) {
            this.subIterator = CjFastBatchedParallelIterator.this.createForTupleIdx(firstSetTupleIdx);
            this.firstSetTupleIdx = firstSetTupleIdx;
            this.produceTillEnd = false;
            // The capacity batchCount is a hard limit on batches per queue. ArrayBlockingQueue
            // rejects a capacity below 1.
            this.batchQueue = new ArrayBlockingQueue<>(batchCount);
            this.requestProduceTillEnd = eager;
            submitProduce();
         }

         /**
          * @return true when the last batch is produced and all tuples are retrieved
          */
         public boolean isFinishedAndEmpty() {
            return producedLastBatch && totalTuples.get() == 0;
         }

         /**
          * Waits for the next batch, requesting the producer task to produce till end.
          *
          * @throws InterruptedException when calculation is stopped before a batch is available
          */
         Batch getNextBatch() throws InterruptedException {
            Batch batch = null;
            while (batch == null && !stopCalculating) {
               // Asking for production till the end makes the producer of the queue being consumed
               // keep blocking on offer instead of stopping when full. If a task is already
               // running, the next run picks up the request.
               if (!produceTillEnd) {
                  requestProduceTillEnd = true; // asynch change
                  submitProduce();
               }
               // The 50 ms timeout lets the loop notice stopCalculating instead of waiting
               // forever.
               batch = batchQueue.poll(50, TimeUnit.MILLISECONDS);
            }
            // A null batch here only happens after a stop, so it is reported as an interruption,
            // not as the end.
            if (batch == null) {
               // canceled solution, not at last batch
               throw new InterruptedException();
            }
            batch.rethrowIfFailed();
            // The producer adds the size after queuing and the consumer removes it on take. So 0
            // with producedLastBatch means everything was handed over.
            totalTuples.addAndGet(-batch.tuples.size());
            return batch;
         }

         /**
          * @return true when production is submitted,<br>
          * false when already producing, last batch produced, queue full or canceled
          */
         boolean tryProducingNextBatches() {
            if (!producingBatches.get() && !producedLastBatch && batchQueue.remainingCapacity() != 0) {
               return submitProduce();
            }
            return false;
         }

         /**
          * @return true when a production task is submitted
          */
         private boolean submitProduce() {
            // The compare-and-set keeps at most one producer task per queue. That is what lets
            // subIterator be used without synchronization.
            if (producingBatches.compareAndSet(false, true)) {
               if (!stopCalculating && !producedLastBatch) {
                  pool.submit(this::produceBatches);
                  return true;
               } else {
                  producingBatches.set(false);
               }
            }
            return false;
         }

         boolean isActive() {
            return producingBatches.get();
         }

         /**
          * Runs in the pool: produces batches into batchQueue until full or, if requested, till the last one.
          */
         private void produceBatches() {
            if (requestProduceTillEnd) {
               this.produceTillEnd = true;
            }
            // A local snapshot fixes the loop condition for this run, even if a till-end request
            // arrives meanwhile.
            boolean produceTillEnd = this.produceTillEnd;
            try {
               Batch batch = null;
               // Without till-end, production stops once the queue is full and is restarted later
               // by fillPrefetchQueue.
               while (batchQueue.remainingCapacity() > 0 || produceTillEnd) {
                  batch = getNextBatchFromIterator();
                  boolean queued = false;
                  // The offer timeout lets a blocked producer exit after a stop. The partial batch
                  // is then dropped without error.
                  while (!queued && !stopCalculating && !abandoned) {
                     queued = batchQueue.offer(batch, 50, TimeUnit.MILLISECONDS);
                  }
                  if (!queued) {
                     // don't throw exception when stop calculating
                     break;
                  }
                  totalTuples.addAndGet(batch.tuples.size());
                  if (batch.isLast) {
                     break;
                  }
               }
               if (batch != null) {
                  // Finishing a run is a chance to start or restart other tasks. false means no
                  // queue is taken from the prefetch queue.
                  fillPrefetchQueue(false);
                  if (batch.isLast) {
                     this.producedLastBatch = true;
                  }
               }
            } catch (InterruptedException | RejectedExecutionException ex) {
               closeSafelyOnException(ex);
            } catch (Throwable ex) {
               // An interrupted thread is taken as cancellation, since shutdownNow interrupts the
               // pool threads.
               if (Thread.currentThread().isInterrupted()) {
                  closeSafelyOnException(ex);
                  return;
               }
               // if we reach here we are in truly unexpected situation
               OlapLoggers.MDX_EVALUATION.error("[mdx] parallel non-empty crossjoin unexpected error", ex);
               // on the fly cancel
               context.setStopCalculating();
               // hand the error over to the consumer
               batchQueue.clear();
               batchQueue.offer(Batch.failed(ex));
            } finally {
               producingBatches.set(false);
            }
         }

         private Batch getNextBatchFromIterator() {
            List<OlapTuple> tuples = new ArrayList<>();
            // A stop ends the batch early without marking it last.
            for (int i = 0; i < batchSize && !stopCalculating && !abandoned; i++) {
               OlapTuple tuple = subIterator.next();
               if (tuple == null) {
                  // The batch flagged last may be shorter than batchSize, or even empty.
                  return Batch.of(tuples, true);
               }
               tuples.add(tuple);
            }
            return Batch.of(tuples, false);
         }

         static final class Batch {
            final List<OlapTuple> tuples;
            final boolean isLast;
            private final Throwable error;
            int posInBatch;

            private Batch(List<OlapTuple> tuples, boolean isLast, Throwable error) {
               this.tuples = tuples;
               this.isLast = isLast;
               this.error = error;
            }

            static Batch of(List<OlapTuple> tuples, boolean isLast) {
               return new Batch(tuples, isLast, null);
            }

            static Batch failed(Throwable error) {
               return new Batch(Collections.emptyList(), true, error);
            }

            void rethrowIfFailed() {
               if (error instanceof RuntimeException) {
                  throw (RuntimeException) error;
               } else if (error != null) {
                  // Checked throwables are wrapped, so the consumer only ever sees unchecked
                  // exceptions.
                  throw new IllegalStateException(error);
               }
            }

            public OlapTuple getNextTuple() {
               // Returns null once every tuple of the batch has been handed out. An empty batch is
               // exhausted at once.
               return posInBatch >= tuples.size() ? null : tuples.get(posInBatch++);
            }
         }
      }
   }
}
