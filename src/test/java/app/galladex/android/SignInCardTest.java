package app.galladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInCardTest {
  @Test public void launcherOpenWithNoSessionShowsTheSignInCard() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    MainActivity.IO.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), texts);
    assertTrue(texts.toString(), texts.contains("Willkommen bei Galladex"));
    assertTrue(texts.contains("Melde dich im Browser an, um deine Musikbibliothek zu öffnen."));
    assertTrue(texts.contains("Anmelden"));
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
  }
}
