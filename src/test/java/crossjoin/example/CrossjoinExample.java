/*
 * Runs the batched crossjoin iterator over in-memory sets of names and supplies the parts a caller
 * provides. SetsIterator treats the crossjoin as one counter running from start to end and decodes
 * each position into one member per set. setIterateOnly narrows that range to the block of one
 * first-set tuple. Context keeps fixed settings plus the pool, stop flag and housekeepers that the
 * batched iterator sets or registers. main drains the batched iterator until next returns null,
 * then logs and runs the housekeepers.
 */
package crossjoin.example;

import rallemex.iccube.collection.olapiterator.fastcj.CjFastBatchedParallelIterator;
import rallemex.iccube.collection.olapiterator.fastcj.ICjFastActualIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.IOlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Does the caller's part: builds the crossjoin iterator and the context over in-memory sets of names,
 * and prints the tuples of the batched iterator.<br>
 * Arguments: &lt;threads&gt; &lt;itemLimit&gt; &lt;set&gt; &lt;set&gt;..., each set a comma-separated list of names.
 */
public final class CrossjoinExample {
   private CrossjoinExample() {
   }

   /**
    * Needs a thread count, an item limit and at least one set; an empty set argument empties the
    * whole crossjoin. A thread count of 1 picks the sequential mode, any other value the parallel
    * one.
    */
   public static void main(String[] args) {
      BasicConfigurator.configure();
      int threads = Integer.parseInt(args[0]);
      int itemLimit = Integer.parseInt(args[1]);
      List<List<String>> sets = new ArrayList<>();
      for (int i = 2; i < args.length; i++) {
         sets.add(args[i].isEmpty() ? List.of() : List.of(args[i].split(",")));
      }
      Context context = new Context(2, 3, 4, 100, threads);
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(context, new SetsIterator(sets), itemLimit, threads != 1);
      // This only reports emptiness: the loop below still runs, and ends at once because next
      // returns null.
      if (iterator.isEmpty()) {
         System.out.println("the crossjoin is empty");
      }
      for (OlapTuple tuple = iterator.next(); tuple != null; tuple = iterator.next()) {
         System.out.println(tuple);
      }
      iterator.doneForLog();
      context.runHousekeepers();
   }

   /**
    * The crossjoin of in-memory sets of names, the first set outermost.
    */
   public static class SetsIterator implements ICjFastActualIterator {
      private final List<List<String>> sets;
      /**
       * number of combinations for one tuple of the first set
       */
      private final long blockSize;
      private long start;
      private long end;
      private long position;

      /**
       * Needs at least one set. For sets of 6, 3 and 2 names, blockSize is 3 × 2 = 6 and end is 6
       * × 6 = 36; an empty later set makes both 0, so next never takes a modulo by a zero size.
       */
      public SetsIterator(List<List<String>> sets) {
         this.sets = sets;
         long size = 1;
         for (List<String> set : sets.subList(1, sets.size())) {
            size *= set.size();
         }
         this.blockSize = size;
         this.end = sets.get(0).size() * blockSize;
      }

      @Override public void reset() {
         position = start;
      }

      @Override public boolean isEmpty() {
         return sets.stream().anyMatch(List::isEmpty);
      }

      /**
       * Reads position as a mixed-radix number with the last set changing fastest: for sizes 6, 3,
       * 2, position 7 gives 7 % 2 = 1 (b), then 3 % 3 = 0 (2024), then 1 % 6 = 1 (London).
       */
      @Override @Nullable public OlapTuple next() {
         if (position >= end) {
            return null;
         }
         String[] members = new String[sets.size()];
         long rest = position++;
         for (int i = sets.size() - 1; i >= 0; i--) {
            List<String> set = sets.get(i);
            members[i] = set.get((int) (rest % set.size()));
            rest /= set.size();
         }
         return new OlapTuple(members);
      }

      /**
       * The copy covers the whole crossjoin from position 0 and keeps none of this iterator's
       * range or position.
       */
      @Override public ICjFastActualIterator newCopy() {
         return new SetsIterator(sets);
      }

      /**
       * tupleIdx 2 with a block of 6 gives the range 12 to 18, the six Rome tuples; reset then
       * replays only that block.
       */
      @Override public void setIterateOnly(int tupleIdx) {
         start = tupleIdx * blockSize;
         end = start + blockSize;
         position = start;
      }

      @Override public int getNumberOfTuplesFirstIterator() {
         return sets.get(0).size();
      }

      @Override public void doneForLog() {
         logInfo(Logger.getLogger(SetsIterator.class), "?");
      }

      @Override public void logInfo(Logger logger, String infoSize) {
         logger.info("[fast-crossjoin] (sets) combinations : " + (end - start) + ", size : " + infoSize);
      }
   }

   /**
    * Holds the five settings, the pool it is given, the stop order and the housekeepers.
    */
   public static final class Context implements IOlapFastCrossjoinContext {
      private final int batchSize;
      private final int maxBatchCount;
      private final int maxPrefetchedQueueSize;
      private final int maxPrefetchedTuples;
      private final int threadCount;
      /**
       * Copy-on-write, so registering while another thread runs the list is allowed; the list is
       * never cleared, so each runHousekeepers call runs all of them again.
       */
      private final List<Runnable> housekeepers = new CopyOnWriteArrayList<>();
      /**
       * Volatile, so a pool or stop flag written on one thread is seen on the others.
       */
      @Nullable private volatile ForkJoinPool reducerMTPool;
      private volatile boolean stopCalculating;

      public Context(int batchSize, int maxBatchCount, int maxPrefetchedQueueSize, int maxPrefetchedTuples, int threadCount) {
         this.batchSize = batchSize;
         this.maxBatchCount = maxBatchCount;
         this.maxPrefetchedQueueSize = maxPrefetchedQueueSize;
         this.maxPrefetchedTuples = maxPrefetchedTuples;
         this.threadCount = threadCount;
      }

      @Override public int getNeCjMaxBatchCount() {
         return maxBatchCount;
      }

      @Override public int getNeCjBatchSize() {
         return batchSize;
      }

      @Override public int getNeCjMaxPrefetchedQueueSize() {
         return maxPrefetchedQueueSize;
      }

      @Override public int getNeCjMaxPrefetchedTuples() {
         return maxPrefetchedTuples;
      }

      @Override public int getNeCjThreadCount() {
         return threadCount;
      }

      @Override public void setReducerMTPool(@Nullable ForkJoinPool pool) {
         this.reducerMTPool = pool;
      }

      /**
       * Outside the context interface; tests read this and isStopCalculating to check what the
       * iterator set.
       */
      @Nullable public ForkJoinPool getReducerMTPool() {
         return reducerMTPool;
      }

      @Override public void registerHousekeeper(Runnable housekeeper) {
         housekeepers.add(housekeeper);
      }

      public void runHousekeepers() {
         housekeepers.forEach(Runnable::run);
      }

      @Override public void setStopCalculating() {
         this.stopCalculating = true;
      }

      public boolean isStopCalculating() {
         return stopCalculating;
      }
   }
}
