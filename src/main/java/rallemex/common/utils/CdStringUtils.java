package rallemex.common.utils;

import java.util.Locale;

public final class CdStringUtils {
   private CdStringUtils() {
   }

   /**
    * @return the value with its digits grouped by thousands (1,234,567), whatever the default locale
    */
   public static String formatForLogs(int value) {
      return String.format(Locale.ROOT, "%,d", value);
   }
}
