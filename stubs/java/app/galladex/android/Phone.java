/*
 * Stand-in for the phone around the app, which Robolectric lacks: it starts the server stand-in and
 * the keystore stand-in, launches MainActivity as the launcher does, shows the screen as text with
 * a number on each view that can be tapped or typed into, and plays the phone's other parts: the
 * browser that follows the sign-in page, the document picker, runtime permissions, the services
 * the app starts with their notifications, the clipboard, the system back, the launcher and the
 * task switcher, the network and the LAN, and the speech recognizer and text-to-speech engine.
 */
package app.galladex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.WindowOnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidKeyStoreStandIn;
import stubs.GalladexServer;
import stubs.Worker;

public final class Phone {
  private static GalladexServer server;
  private ActivityController<MainActivity> main;
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** What the last screen numbered: a view, a menu item or a notification action. */
  private final Map<Integer, Object> numbered = new LinkedHashMap<>();
  private final List<String> printed = new ArrayList<>();
  private TextToSpeech speech;
  private int toasts = ShadowToast.shownToastCount();
  /** Whether the home screen shows: the app's task is in the background, or the app has ended. */
  private boolean home;
  /** Whether the app's process ended (close) and the launcher has not started it again. */
  private boolean closed;
  private boolean offline;
  private ShadowActivity.PermissionsRequest answered;
  /** Documents the picker created, newest last. */
  public final List<File> documents = new ArrayList<>();

  /** The server stand-in, started once for this JVM, with the origin and the keystore set up. */
  public static synchronized GalladexServer server() throws Exception {
    if (server == null) {
      Field sockets = SocketFactory.class.getDeclaredField("theFactory");
      sockets.setAccessible(true);
      sockets.set(null, new Lan());
      server = new GalladexServer(Path.of("stubs/library.json"));
      System.setProperty("galladex.origin", server.start(0));
      AndroidKeyStoreStandIn.install();
    }
    return server;
  }

  /**
   * The phone's Wi-Fi, in place before the app starts as the JVM's default socket factory, which
   * OkHttp takes: the worker's private address leads to the worker stand-in on the loopback at the
   * same port, and any other private address is refused at once. Others are left alone.
   */
  private static final class Lan extends SocketFactory {
    @Override public Socket createSocket() {
      return new Socket() {
        @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
          InetSocketAddress target = (InetSocketAddress) endpoint;
          if (target.getAddress() != null && target.getAddress().isSiteLocalAddress()) {
            if (!target.getAddress().getHostAddress().equals(Worker.ADDRESS)) throw new ConnectException("Nothing at " + target + " on the phone's LAN");
            endpoint = new InetSocketAddress(InetAddress.getLoopbackAddress(), target.getPort());
          }
          super.connect(endpoint, timeout);
        }
      };
    }

    // OkHttp asks only for unconnected sockets.
    @Override public Socket createSocket(String host, int port) {
      throw new UnsupportedOperationException();
    }

    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) {
      throw new UnsupportedOperationException();
    }

    @Override public Socket createSocket(InetAddress host, int port) {
      throw new UnsupportedOperationException();
    }

    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
      throw new UnsupportedOperationException();
    }
  }

  /** Installs what the host offers (a speech recognizer, German speech) and opens the app. */
  public Phone() throws Exception {
    server();
    Context context = RuntimeEnvironment.getApplication();
    ComponentName recognizer = new ComponentName("host.speech", "host.speech.Recognizer");
    shadowOf(context.getPackageManager()).addServiceIfNotPresent(recognizer);
    shadowOf(context.getPackageManager()).addIntentFilterForService(recognizer,
        new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
    shadowOf(context.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    // Frames come at a display's pace, so a view that animates for ever still lets the app idle.
    ShadowChoreographer.setPaused(true);
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    // The app takes the system back through its own callbacks (android:enableOnBackInvokedCallback),
    // which Debian's aapt can't write into the manifest, so the phone sets it.
    context.getApplicationInfo().setEnableOnBackInvokedCallback(true);
    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
    clipboard.addPrimaryClipChangedListener(() -> print("Clipboard: " + clipboard.getPrimaryClip().getItemAt(0).coerceToText(context)));
    open();
  }

  private static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
  }

  /** The launcher's icon: brings the app back from the background, or starts it when it has ended. */
  public void open() throws Exception {
    if (main != null && !main.get().isDestroyed()) {
      if (!home) return;
      ReflectionHelpers.setField(shadowOf(main.get()), "isTaskMovedToBack", false);
      main.newIntent(launcher());
      main.restart().start().resume().visible();
    } else {
      activities.clear();
      main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
      activities.add(main);
    }
    home = closed = false;
    appVisible(main.get(), true);
    settle();
  }

  /**
   * The task switcher swipes the app away and its process ends: MainActivity is destroyed, the
   * player stops and the application forgets its players and services, while what the app stored
   * (keystore, preferences) stays for the next open.
   */
  public void close() throws Exception {
    if (!main.get().isDestroyed()) {
      if (!home) main.pause().stop();
      main.destroy();
    }
    GalladexApplication application = (GalladexApplication) RuntimeEnvironment.getApplication();
    LocalPlayback playback = ReflectionHelpers.getField(application, "playback");
    if (playback != null) ReflectionHelpers.callInstanceMethod(playback, "releaseMedia");
    for (String field : new String[] {"playback", "sonos"}) ReflectionHelpers.setField(application, field, null);
    services.clear();
    application.getSystemService(NotificationManager.class).cancelAll();
    home = closed = true;
    settle();
  }

  /** The phone loses its connection: the server can't be reached until online(). */
  public void offline() throws Exception {
    if (!offline) server().stop();
    offline = true;
    settle();
  }

  public void online() throws Exception {
    if (offline) server().restart();
    offline = false;
    settle();
  }

  public MainActivity activity() {
    return main.get();
  }

  private Activity top() {
    return activities.get(activities.size() - 1).get();
  }

  /** One frame: the app's IO, the main thread for 16 ms of its clock, and the host's part. */
  private boolean frame() throws Exception {
    MainActivity.IO.submit(() -> {}).get(20, TimeUnit.SECONDS);
    boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    boolean hosted = host();
    // While it plays, the clock keeps real time: the player's threads and the speakers measure in both.
    LocalPlayback.State playing = closed ? null : LocalPlayback.get(RuntimeEnvironment.getApplication()).state();
    SonosPlayback sonos = closed ? null : SonosPlayback.get(RuntimeEnvironment.getApplication());
    Thread.sleep(playing == LocalPlayback.State.PLAYING || playing == LocalPlayback.State.LOADING
        || sonos != null && sonos.enabled() && sonos.state() == LocalPlayback.State.PLAYING ? 15 : 1);
    return idle && !hosted;
  }

  /** Lets the app run as long as a tap takes to show (a menu closing, say), then until it is quiet. */
  public void settle() throws Exception {
    for (int round = 0; round < 400; round++) {
      if (frame() && round >= 25) return;
    }
  }

  /** Lets the given time pass on the app's clock, with its threads and the server running. */
  public void waitSeconds(double seconds) throws Exception {
    for (long step = Math.max(1, Math.round(seconds * 1000 / 16)); step > 0; step--) frame();
  }

  /** Waits, up to 40 seconds of the app's clock, until the screen shows the text; returns all it showed meanwhile. */
  public String see(String text) throws Exception {
    StringBuilder shown = new StringBuilder();
    for (int round = 0; round < 800; round++) {
      shown.append(log());
      String screen = shown + view();
      if (screen.contains(text)) return screen;
      waitSeconds(0.05);
    }
    throw new AssertionError("Not on the screen: " + text + "\n" + shown + view());
  }

  /** The host's part: browser, picker, other activities, permissions, services and speech. */
  private boolean host() throws Exception {
    boolean acted = false;
    for (int index = activities.size() - 1; index >= 0; index--) {
      ActivityController<? extends Activity> controller = activities.get(index);
      if (controller.get().isFinishing() && controller != main) {
        controller.pause().stop().destroy();
        activities.remove(index);
        main.restart().start().resume().visible();
        appVisible(main.get(), true);
        acted = true;
      }
    }
    if (!home && (main.get().isFinishing() || shadowOf(main.get()).isTaskMovedToBack())) {
      // The app moved its task to the background or finished: the home screen shows.
      appVisible(main.get(), false);
      main.pause().stop();
      if (main.get().isFinishing()) main.destroy();
      home = true;
      print("Home screen");
      return true;
    }
    ShadowActivity shadow = shadowOf(top());
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (started == null) started = shadow.getNextStartedActivity();
    if (started != null) {
      acted = true;
      open(started);
    }
    ShadowActivity.IntentForResult forResult = shadowOf(main.get()).getNextStartedActivityForResult();
    if (forResult != null && Intent.ACTION_CREATE_DOCUMENT.equals(forResult.intent.getAction())) {
      acted = true;
      File folder = new File("target/documents");
      folder.mkdirs();
      File document = new File(folder, forResult.intent.getStringExtra(Intent.EXTRA_TITLE));
      document.createNewFile();
      documents.add(document);
      print("Document picker: new file " + document.getPath());
      shadowOf(main.get()).receiveResult(forResult.intent, Activity.RESULT_OK,
          new Intent().setData(Uri.fromFile(document)));
    }
    ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
    if (asked != null && asked != answered) {
      acted = true;
      answered = asked;
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
      print("Permission granted: " + String.join(", ", asked.requestedPermissions));
      int[] granted = new int[asked.requestedPermissions.length];
      main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }
    for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      acted = true;
      startService(service);
    }
    for (Intent stopped; (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
      acted = true;
      ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
      if (controller != null) controller.destroy();
    }
    TextToSpeech latest = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (latest != null && latest != speech) {
      acted = true;
      speech = latest;
      shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
    if (ShadowToast.shownToastCount() != toasts) {
      toasts = ShadowToast.shownToastCount();
      print("Toast: " + ShadowToast.getTextOfLatestToast());
    }
    return acted;
  }

  @SuppressWarnings("unchecked")
  private void startService(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
      services.put(name, controller);
    }
    controller.withIntent(intent).startCommand(0, 1);
  }

  /** A started activity: the server's sign-in page in the browser, the app's own, or a link. */
  private void open(Intent intent) throws Exception {
    Uri data = intent.getData();
    String authorize = BuildConfig.GALLADEX_ORIGIN + "/api/auth/mobile/authorize";
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.toString().startsWith(authorize)) {
      // A browser that is already signed in follows the page to the app's callback.
      HttpURLConnection page = (HttpURLConnection) new URL(data.toString()).openConnection();
      page.setInstanceFollowRedirects(false);
      String callback = page.getHeaderField("Location");
      page.disconnect();
      print("Browser: " + data.getPath() + " -> " + callback);
      main.pause().stop();
      main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
      main.restart().start().resume().visible();
      appVisible(main.get(), true);
    } else if (intent.getComponent() != null
        && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
      main.pause().stop();
      activities.add(Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
      appVisible(top(), true);
    } else {
      print("Browser: " + intent.getAction() + " " + data);
    }
  }

  /** The window manager's part: tells the activity's window that it is shown, as Robolectric does not. */
  private static void appVisible(Activity activity, boolean visible) throws Exception {
    for (int frame = 0; frame < 10 && activity.getWindow().getDecorView().getViewRootImpl() == null; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
    Object root = activity.getWindow().getDecorView().getViewRootImpl();
    java.lang.reflect.Method handle = root.getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
    handle.setAccessible(true);
    handle.invoke(root, visible);
  }

  private void print(String line) {
    printed.add(line);
  }

  /** The screen as text: what the phone did since the last screen, then the top window, with numbers on what can be tapped or typed into. */
  public String screen() throws Exception {
    return log() + view();
  }

  private String log() {
    StringBuilder text = new StringBuilder();
    for (String line : printed) text.append(line).append('\n');
    printed.clear();
    return text.toString();
  }

  private String view() throws Exception {
    numbered.clear();
    StringBuilder text = new StringBuilder();
    if (home) {
      text.append("--- Home screen ---\n");
    } else {
      View top = top(windows());
      text.append("--- ").append(title(top)).append(" ---\n");
      walk(top, text, "");
    }
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      Bundle extras = notification.extras;
      text.append("--- Notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ")
          .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append(" ---\n");
      if (notification.actions != null) {
        for (Notification.Action action : notification.actions) text.append(number(action)).append(action.title).append('\n');
      }
    }
    return text.toString();
  }

  private static View top(List<View> windows) {
    View top = null;
    for (View root : windows) if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) top = root;
    return top;
  }

  private static List<View> windows() throws Exception {
    Class<?> global = Class.forName("android.view.WindowManagerGlobal");
    Object instance = global.getMethod("getInstance").invoke(null);
    Field views = global.getDeclaredField("mViews");
    views.setAccessible(true);
    return new ArrayList<>((List<View>) views.get(instance));
  }

  private String title(View root) {
    for (ActivityController<? extends Activity> controller : activities) {
      if (controller.get().getWindow().getDecorView() == root) return controller.get().getClass().getSimpleName();
    }
    for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
      if (dialog.getWindow() != null && dialog.getWindow().getDecorView() == root) {
        CharSequence title = shadowOf(dialog).getTitle();
        return "Dialog" + (title == null || title.length() == 0 ? "" : ": " + title);
      }
    }
    return "Popup";
  }

  private String number(Object target) {
    int next = numbered.size() + 1;
    numbered.put(next, target);
    return "[" + next + "] ";
  }

  private static boolean tappable(View view) {
    if (view instanceof AdapterView) return view instanceof Spinner;
    return view.isClickable() || view instanceof EditText || view instanceof SeekBar
        || view.getParent() instanceof AdapterView && ((AdapterView<?>) view.getParent()).getOnItemClickListener() != null;
  }

  private void walk(View view, StringBuilder text, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof WebView) {
      text.append(indent).append("(web page ").append(((WebView) view).getUrl()).append(")\n");
      return;
    }
    String label = label(view);
    if (tappable(view)) {
      StringBuilder inner = new StringBuilder();
      List<View> clickableChildren = new ArrayList<>();
      if (view instanceof ViewGroup && (view instanceof Spinner || !(view instanceof AdapterView))) {
        collect((ViewGroup) view, inner, clickableChildren);
      }
      String shown = label.isEmpty() ? inner.toString().trim() : label;
      text.append(indent).append(number(view)).append(shown.isEmpty() ? view.getClass().getSimpleName() : shown)
          .append(view.isEnabled() ? "" : " (aus)")
          .append(view instanceof CompoundButton ? ((CompoundButton) view).isChecked() ? " [an]" : " [aus]" : "")
          .append(view instanceof SeekBar ? " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() : "")
          .append(view instanceof EditText ? " (Eingabe)" : "").append('\n');
      for (View child : clickableChildren) walk(child, text, indent + "  ");
      return;
    }
    if (!label.isEmpty() && !(view instanceof ViewGroup)) text.append(indent).append(label).append('\n');
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) walk(group.getChildAt(index), text, indent);
    }
  }

  /** The texts under a tappable group, and the tappable views inside it, which get numbers of their own. */
  private static void collect(ViewGroup group, StringBuilder text, List<View> clickable) {
    for (int index = 0; index < group.getChildCount(); index++) {
      View child = group.getChildAt(index);
      if (child.getVisibility() != View.VISIBLE) continue;
      if (tappable(child)) clickable.add(child);
      else if (child instanceof ViewGroup) collect((ViewGroup) child, text, clickable);
      else if (child instanceof CompoundButton) text.append(((CompoundButton) child).isChecked() ? "✓ " : "");
      else if (!label(child).isEmpty()) text.append(label(child)).append(' ');
    }
  }

  private static String label(View view) {
    CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
    if (view instanceof EditText && (text == null || text.length() == 0)) text = ((EditText) view).getHint();
    if (text == null || text.toString().trim().isEmpty()) text = view.getContentDescription();
    return text == null ? "" : text.toString().trim().replace('\n', ' ');
  }

  /** Taps the view, menu entry or notification action that the last screen numbered so. */
  public void tap(int number) throws Exception {
    if (numbered.isEmpty()) screen();
    Object target = numbered.get(number);
    if (target == null) throw new IllegalArgumentException("No number " + number + " on the screen");
    if (target instanceof Notification.Action action) {
      send(action.actionIntent);
    } else {
      View view = (View) target;
      if (!view.isEnabled()) throw new IllegalStateException("Not enabled: " + label(view));
      if (view.getParent() instanceof AdapterView && !view.isClickable()) {
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
      } else {
        view.performClick();
      }
    }
    settle();
  }

  /** Taps the action of the app's notification that is called so. */
  public void notification(String action) throws Exception {
    view();
    for (Map.Entry<Integer, Object> entry : numbered.entrySet()) {
      if (entry.getValue() instanceof Notification.Action shown && shown.title.toString().equals(action)) {
        tap(entry.getKey());
        return;
      }
    }
    throw new AssertionError("No notification action " + action);
  }

  /** Taps the first numbered thing whose label is the text, or else holds it. */
  public void tap(String text) throws Exception {
    tap(find(text));
  }

  public int find(String text) throws Exception {
    String screen = screen();
    Integer holding = null;
    for (String line : screen.split("\n")) {
      String trimmed = line.trim();
      if (!trimmed.startsWith("[")) continue;
      int close = trimmed.indexOf("] ");
      int number = Integer.parseInt(trimmed.substring(1, close));
      String label = trimmed.substring(close + 2);
      if (label.equals(text) || label.replaceAll(" \\((aus|Eingabe)\\)$| \\[(an|aus)\\]$| ›$| ✓$", "").equals(text)) return number;
      if (holding == null && label.contains(text)) holding = number;
    }
    if (holding == null) throw new AssertionError("Nothing to tap called " + text + "\n" + screen);
    return holding;
  }

  private void send(PendingIntent pending) throws Exception {
    Intent intent = shadowOf(pending).getSavedIntent();
    if (shadowOf(pending).isServiceIntent() || shadowOf(pending).isForegroundServiceIntent()) startService(intent);
    else open(intent);
  }

  /** Types into a numbered field (an IME search follows), or moves a numbered slider. */
  public void type(int number, String value) throws Exception {
    if (numbered.isEmpty()) screen();
    View view = (View) numbered.get(number);
    if (view instanceof SeekBar bar) {
      SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
      listener.onStartTrackingTouch(bar);
      bar.setProgress(Integer.parseInt(value));
      listener.onProgressChanged(bar, bar.getProgress(), true);
      listener.onStopTrackingTouch(bar);
    } else {
      EditText field = (EditText) view;
      field.requestFocus();
      field.setText(value);
      field.setSelection(field.getText().length());
    }
    settle();
  }

  public void type(String label, String value) throws Exception {
    type(find(label), value);
  }

  /** The IME's search key on a numbered field. */
  public void search(int number) throws Exception {
    if (numbered.isEmpty()) screen();
    ((EditText) numbered.get(number)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    settle();
  }

  /** The system back, as Android 15 sends it: to the top window's newest back callback (a menu's, a dialog's or the app's). */
  public void back() throws Exception {
    if (!home) {
      View window = top(windows());
      WindowOnBackInvokedDispatcher dispatcher = window.getViewRootImpl().getOnBackInvokedDispatcher();
      OnBackInvokedCallback callback = dispatcher.getTopCallback();
      Map<OnBackInvokedCallback, Integer> priorities = ReflectionHelpers.getField(dispatcher, "mAllCallbacks");
      // An activity's own default callback hands back to the system, which finishes an activity above the task's root.
      if (window == top().getWindow().getDecorView() && priorities.get(callback) == OnBackInvokedDispatcher.PRIORITY_SYSTEM) top().finish();
      else callback.onBackInvoked();
    }
    settle();
  }

  /**
   * The phone's speech recognizer: Robolectric's, which also keeps whether the app has it listening
   * (started, and neither cancelled, destroyed nor answered since).
   */
  @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
  public static class Recognizer extends ShadowSpeechRecognizerImpl {
    @RealObject private Object recognizer;
    private boolean listening;

    @Implementation
    @Override
    protected void startListening(Intent intent) {
      listening = true;
      super.startListening(intent);
    }

    @Implementation
    protected void cancel() {
      listening = false;
      Shadow.directlyOn(recognizer, "android.speech.SpeechRecognizerImpl", "cancel");
    }

    @Implementation
    @Override
    protected void destroy() {
      listening = false;
      super.destroy();
    }
  }

  /** Hands the words to the app's listening speech recognizer as what it heard; no words are silence, which it ends with no match. */
  public void say(String words) throws Exception {
    SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    Recognizer recognizer = latest == null ? null : Shadow.extract(ReflectionHelpers.getField(latest, "mDelegate"));
    if (recognizer == null || !recognizer.listening) {
      print("Speech recognizer: not listening");
      return;
    }
    // A recognizer ends its listening with its answer; the app starts it again to hear more.
    recognizer.listening = false;
    if (words.isBlank()) {
      recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    } else {
      Bundle results = new Bundle();
      results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
      recognizer.triggerOnEndOfSpeech();
      recognizer.triggerOnResults(results);
    }
    settle();
  }

  /** What the text-to-speech engine was last asked to read; it has read it out when this returns. */
  public String heard() throws Exception {
    if (speech == null) return null;
    String spoken = shadowOf(speech).getLastSpokenText();
    if (spoken != null && shadowOf(speech).getUtteranceProgressListener() != null) {
      shadowOf(speech).clearLastSpokenText();
      shadowOf(speech).getUtteranceProgressListener().onDone("choices");
      settle();
    }
    return spoken;
  }

  /** Saves the top window as a PNG picture. */
  public void png(String file) throws Exception {
    View root = windows().get(windows().size() - 1);
    Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(picture));
    try (OutputStream output = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    print("Saved " + file);
  }

  /** Reads one command: tap N|TEXT, type N TEXT, search N, back, open, close, offline, online, wait N, say [WORDS], png FILE. */
  public boolean command(String line) throws Exception {
    String[] parts = line.trim().split(" ", 2);
    String rest = parts.length > 1 ? parts[1] : "";
    switch (parts[0]) {
      case "tap" -> {
        if (rest.matches("\\d+")) tap(Integer.parseInt(rest));
        else tap(rest);
      }
      case "type" -> {
        String[] field = rest.split(" ", 2);
        type(Integer.parseInt(field[0]), field.length > 1 ? field[1] : "");
      }
      case "search" -> search(Integer.parseInt(rest));
      case "back" -> back();
      case "open" -> open();
      case "close" -> close();
      case "offline" -> offline();
      case "online" -> online();
      case "wait" -> waitSeconds(Double.parseDouble(rest));
      case "say" -> say(rest);
      case "png" -> png(rest);
      case "quit" -> {
        return false;
      }
      case "" -> settle();
      default -> print("Commands: tap N|TEXT, type N TEXT, search N, back, open, close, offline, online, wait N, say [WORDS], png FILE, quit");
    }
    return true;
  }
}
