/**
 * Sleeps for ms milliseconds and ignores any interruption or error.
 */
public class ThreadUtil {
   public static void sleep(int ms) {
      try {
         Thread.sleep((long)ms);
      } catch(Exception e) {
         ;
      }
   }
}
