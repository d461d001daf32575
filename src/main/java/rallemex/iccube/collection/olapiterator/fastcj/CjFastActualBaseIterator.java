package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * An iterator over the tuples of a crossjoin.
 */
public interface CjFastActualBaseIterator {
   void reset();

   boolean isEmpty();

   /**
    * @return null at the end
    */
   @Nullable OlapTuple next();

   void doneForLog();

   void logInfo(Logger logger, String infoSize);
}
