/*
 * Checks the batched parallel iterator against a nested-loop listing of SETS, using the example's
 * sets iterator and context. Each test builds its own context and iterator, reads tuples until
 * null, then checks what the iterator left on the context: its pool, stop flag and housekeepers.
 * The class-wide timeout fails a hung iteration instead of blocking the run.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import crossjoin.example.CrossjoinExample.Context;
import crossjoin.example.CrossjoinExample.SetsIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the iterator as a caller does, with the example's iterator and context.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CjFastBatchedParallelIteratorTest {
   /**
    * 6 × 3 × 2 = 36 tuples, six for each city.
    */
   private static final List<List<String>> SETS = List.of(
         List.of("Paris", "London", "Rome", "Oslo", "Bern", "Riga"), List.of("2024", "2025", "2026"), List.of("a", "b"));

   /**
    * Without this, the static would carry one test's thread count into the next test.
    */
   @AfterEach void restoreStatics() {
      CjFastBatchedParallelIterator.TEST_N_THREADS = null;
   }

   /**
    * Nested loops in set order give the outermost-first order that the iterator must keep.
    */
   private static List<String> expected() {
      List<String> tuples = new ArrayList<>();
      for (String city : SETS.get(0)) {
         for (String year : SETS.get(1)) {
            for (String letter : SETS.get(2)) {
               tuples.add(city + " " + year + " " + letter);
            }
         }
      }
      return tuples;
   }

   private static List<String> readAll(CjFastBatchedParallelIterator iterator) {
      List<String> tuples = new ArrayList<>();
      for (OlapTuple tuple = iterator.next(); tuple != null; tuple = iterator.next()) {
         tuples.add(tuple.toString());
      }
      return tuples;
   }

   /**
    * Batches of 2 tuples, 2 batches a queue: the 6 tuples of a first-set tuple fill its queue.
    */
   private static Context context(int threads) {
      // In Context's argument order: batch size 2, max batch count 2, prefetched queue size 2, max
      // prefetched tuples 8, then the thread count.
      return new Context(2, 2, 2, 8, threads);
   }

   /**
    * A pool set before construction must be cleared, leaving the context with null once the
    * sequential iterator has been read.
    */
   @Test void sequentialIterationYieldsEveryTupleInOrder() {
      Context context = context(3);
      context.setReducerMTPool(ForkJoinPool.commonPool());
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(context, new SetsIterator(SETS), -1, false);
      assertEquals(expected(), readAll(iterator));
      assertNull(context.getReducerMTPool());
   }

   /**
    * Thread count 3 comes from the context; -1 and -2 go through TEST_N_THREADS with a context of
    * 1. Each case must keep SETS order and hand its own pool to the context, and only -2 uses the
    * common pool.
    */
   @ParameterizedTest @ValueSource(ints = {3, -1, -2}) void parallelIterationKeepsFirstSetOrder(int threads) {
      Context context = context(threads == 3 ? 3 : 1);
      if (threads != 3) {
         CjFastBatchedParallelIterator.TEST_N_THREADS = threads;
      }
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(context, new SetsIterator(SETS), -1, true);
      assertEquals(expected(), readAll(iterator));
      assertSame(iterator.getPoolForTest(), context.getReducerMTPool());
      assertEquals(threads == -2, iterator.getPoolForTest() == ForkJoinPool.commonPool());
   }

   /**
    * A limit of 5 yields the first five tuples, keeps returning null afterwards and sets the
    * context's stop flag.
    */
   @Test void itemLimitStopsTheCalculation() {
      Context context = context(3);
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(context, new SetsIterator(SETS), 5, true);
      assertEquals(expected().subList(0, 5), readAll(iterator));
      assertNull(iterator.next());
      assertTrue(context.isStopCalculating());
   }

   /**
    * The reset counter is static and shared, so it is compared before and after the call. After
    * two reads a reset restarts at the first tuple, but a reset once the end is reached throws.
    */
   @ParameterizedTest @ValueSource(booleans = {false, true}) void resetStartsAgainUntilTheEnd(boolean parallel) {
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(context(3), new SetsIterator(SETS), -1, parallel);
      assertEquals(expected().get(0), iterator.next().toString());
      assertEquals(expected().get(1), iterator.next().toString());
      int resets = CjFastBatchedParallelIterator.TEST_RESET_COUNT.get();
      iterator.reset();
      assertEquals(resets + 1, CjFastBatchedParallelIterator.TEST_RESET_COUNT.get());
      assertEquals(expected(), readAll(iterator));
      assertThrows(RuntimeException.class, iterator::reset);
   }

   /**
    * Running the housekeepers that the iterator registered must end the iteration midway: next
    * gives null, the stop flag is set and the pool is shut down.
    */
   @Test void housekeeperCancelsTheIteration() {
      Context context = context(3);
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(context, new SetsIterator(SETS), -1, true);
      assertNotNull(iterator.next());
      context.runHousekeepers();
      assertNull(iterator.next());
      assertTrue(context.isStopCalculating());
      assertTrue(iterator.getPoolForTest().isShutdown());
   }

   /**
    * A RuntimeException from the producer reaches the caller as the same object and sets the stop
    * flag; an Error arrives as the cause of an IllegalStateException.
    */
   @Test void producerErrorsReachTheCaller() {
      Context context = context(1);
      RuntimeException failure = new UnsupportedOperationException("broken set");
      assertSame(failure, assertThrows(RuntimeException.class, failingIterator(context, () -> {
         throw failure;
      })::next));
      assertTrue(context.isStopCalculating());
      Error error = new AssertionError("broken set");
      assertSame(error, assertThrows(IllegalStateException.class, failingIterator(context(1), () -> {
         throw error;
      })::next).getCause());
   }

   /**
    * The anonymous subclass fails on every next; its return is reached only if the Runnable does
    * not throw.
    */
   private static CjFastBatchedParallelIterator failingIterator(Context context, Runnable failure) {
      return new CjFastBatchedParallelIterator(context, new SetsIterator(SETS) {
         @Override @Nullable public OlapTuple next() {
            failure.run();
            return null;
         }
      }, -1, false);
   }

   /**
    * An empty second set makes blockSize and end 0, so the iterator reports empty and yields
    * nothing.
    */
   @Test void isEmptyFollowsTheCrossjoin() {
      CjFastBatchedParallelIterator empty = new CjFastBatchedParallelIterator(context(1), new SetsIterator(List.of(List.of("Paris"), List.of())), -1, false);
      assertTrue(empty.isEmpty());
      assertEquals(List.of(), readAll(empty));
      assertFalse(new CjFastBatchedParallelIterator(context(1), new SetsIterator(SETS), -1, false).isEmpty());
   }

   @Test void logInfoWritesTheConfigurationAndFormattedCount() {
      List<String> names = new ArrayList<>();
      for (int i = 0; i < 500; i++) {
         names.add("m" + i);
      }
      // 500 names × 3 letters = 1,500 tuples, all read before doneForLog reports the count.
      CjFastBatchedParallelIterator iterator = new CjFastBatchedParallelIterator(new Context(3, 2, 2, 8, 1), new SetsIterator(List.of(names, List.of("x", "y", "z"))), -1, false);
      assertEquals(1500, readAll(iterator).size());
      StringWriter log = new StringWriter();
      // The message-only layout lets the asserts search plain text. The finally removes the
      // appender so later tests do not write into this writer.
      WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
      OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.addAppender(appender);
      try {
         iterator.doneForLog();
      } finally {
         OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.removeAppender(appender);
      }
      assertTrue(log.toString().contains("configuration : 1/3/2"), log.toString());
      // The count must appear grouped by thousands, as 1,500 and not 1500.
      assertTrue(log.toString().contains("combinations : 1,500"), log.toString());
   }
}
