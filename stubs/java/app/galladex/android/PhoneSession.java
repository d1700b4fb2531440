/*
 * The start of the phone stand-in: runs the app in Robolectric (sdk 35, the tests' class path and
 * settings) and hands it the commands typed or piped on standard input, one a line, printing the
 * screen after each. Between commands the app's clock keeps running with the real one.
 */
package app.galladex.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
  private static final String END = "\u0000end";

  @Test public void run() throws Exception {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = input.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
        // The input closed; the session ends as with quit.
      }
      lines.add(END);
    });
    reader.setDaemon(true);
    reader.start();
    Phone phone = new Phone();
    System.out.println("Server: " + BuildConfig.GALLADEX_ORIGIN);
    System.out.print(phone.screen());
    while (true) {
      String line = lines.poll(16, TimeUnit.MILLISECONDS);
      if (line == null) {
        phone.waitSeconds(0.016);
        continue;
      }
      if (END.equals(line)) break;
      System.out.println("> " + line);
      try {
        if (!phone.command(line)) break;
      } catch (Exception | AssertionError refused) {
        System.out.println("! " + refused.getMessage().lines().findFirst().orElse(""));
      }
      System.out.print(phone.screen());
    }
  }

  public static void main(String[] arguments) {
    Result result = new JUnitCore().run(PhoneSession.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
