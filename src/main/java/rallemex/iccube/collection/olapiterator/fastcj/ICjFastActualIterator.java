package rallemex.iccube.collection.olapiterator.fastcj;

/**
 * The crossjoin iterator handed in by the caller, that the batched iterator copies for each tuple of
 * the first set.
 */
public interface ICjFastActualIterator extends CjFastActualBaseIterator {
   /**
    * @return an independent iterator over the same sets
    */
   ICjFastActualIterator newCopy();

   /**
    * Restricts this iterator to the tuple tupleIdx of the first set.
    */
   void setIterateOnly(int tupleIdx);

   int getNumberOfTuplesFirstIterator();
}
