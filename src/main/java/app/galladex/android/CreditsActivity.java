/*
 * Shows the bundled credits page in a WebView under a toolbar whose single menu action closes the
 * screen. Link taps never navigate inside the WebView. A tapped https link in the main frame is
 * handed to an external browser instead. The view is detached and destroyed when the activity
 * ends.
 */
package app.galladex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.Nullable;

public final class CreditsActivity extends Activity {
  private static final String PAGE =
      "file:///android_asset/credits/credits.html#app";

  /**
   * Nullable only because it is created in onCreate; onDestroy assumes onCreate has already set
   * it.
   */
  @Nullable private WebView page;

  @Override
  protected void onCreate(@Nullable Bundle state) {
    super.onCreate(state);
    var screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    ScreenOnPreference.restore(screen);
    MainActivity.applyInsets(screen);

    var toolbar = new Toolbar(this);
    toolbar.setTitle(R.string.credits);
    toolbar.getMenu()
        .add(R.string.credits_close)
        .setOnMenuItemClickListener(item -> {
          finish();
          return true;
        })
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    screen.addView(toolbar);

    page = new WebView(this);
    page.setBackgroundColor(0xff0b0d0f);
    page.getSettings().setAllowFileAccess(false);
    page.getSettings().setAllowContentAccess(false);
    page.getSettings().setBlockNetworkLoads(true);
    // A height of 0 with weight 1 makes the WebView fill whatever vertical space the toolbar
    // leaves.
    screen.addView(page, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    page.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        var target = request.getUrl();
        // Only top-level, user-initiated https links leave the app; an http link or a
        // script-driven redirect is dropped without opening anything.
        if (request.isForMainFrame()
            && request.hasGesture()
            && "https".equals(target.getScheme())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, target)
                .addCategory(Intent.CATEGORY_BROWSABLE));
          } catch (ActivityNotFoundException ignored) {
            Toast.makeText(CreditsActivity.this, R.string.browser_missing,
                Toast.LENGTH_SHORT).show();
          }
        }
        // Returning true in every case cancels the WebView's own navigation, so the credits page
        // stays loaded after a link opens externally.
        return true;
      }
    });
    setContentView(screen);
    page.loadUrl(PAGE);
  }

  @Override
  protected void onDestroy() {
    //noinspection DataFlowIssue
    var parent = (LinearLayout) page.getParent();
    // The WebView is removed from its parent before destroy() releases it.
    parent.removeView(page);
    page.destroy();
    super.onDestroy();
  }
}
