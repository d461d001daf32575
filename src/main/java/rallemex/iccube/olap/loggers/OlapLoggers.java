/*
 * Holds the shared log4j loggers; by their dotted names the fast-crossjoin logger inherits
 * settings and appenders from the evaluation logger.
 */
package rallemex.iccube.olap.loggers;

import org.apache.log4j.Logger;

public final class OlapLoggers {
   public static final Logger MDX_EVALUATION = Logger.getLogger("olap.mdx.evaluation");
   /**
    * Child of {@link #MDX_EVALUATION} by its name.
    */
   public static final Logger MDX_EVALUATION_FAST_CROSSJOIN = Logger.getLogger("olap.mdx.evaluation.fast-crossjoin");

   private OlapLoggers() {
   }
}
