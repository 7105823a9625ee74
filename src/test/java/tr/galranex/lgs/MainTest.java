/*
 * Robolectric tests that build Main as a real activity, reach its WebView and the clients it
 * installed through shadows, and call those clients directly. They cover bundled asset serving,
 * link routing, prompt-driven JSON and PDF export, the file chooser, fullscreen custom views, back
 * handling, inset padding and lifecycle forwarding. Each test gets a fresh activity from start().
 * Helpers fake requests, prompt results and chooser parameters, and complete a pending save
 * dialog.
 */
package tr.galranex.lgs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * The origin Main loads its page from. Requests under it are answered from the app; requests to
   * other hosts get null.
   */
  private static final String HOME = "https://tr.galranex.lgs/";
  /**
   * The controller is kept so the lifecycle test can pause, resume and destroy this same activity.
   */
  private ActivityController<Main> app;
  private Main main;
  private FrameLayout frame;
  private WebView web;
  private WebViewClient client;
  private WebChromeClient chrome;

  @Before
  public void start() {
    app = Robolectric.buildActivity(Main.class).setup();
    main = app.get();
    // Relies on the layout content → FrameLayout → WebView at index 0. Custom views are later
    // added to this same frame.
    frame = (FrameLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) frame.getChildAt(0);
    client = shadowOf(web).getWebViewClient();
    chrome = shadowOf(web).getWebChromeClient();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Each method other than getUrl answers with the boxed mainFrame flag, so isForMainFrame gets
    // it. Calling a method that returns another type would throw ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(MainTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  private JsPromptResult prompt(String url, String msg, String def, boolean handled) {
    // The no-op receiver means confirm or cancel only changes the result's own state, which
    // getStringResult later reads.
    JsPromptResult r = new JsPromptResult(x -> {});
    // The return value tells whether Main claimed the prompt. The test fails as soon as it differs
    // from the caller's expectation.
    assertEquals(handled, chrome.onJsPrompt(web, url, msg, def, r));
    return r;
  }

  private static FileChooserParams params(int mode) {
    return new FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  /** Answers the save dialog with a content Uri and returns the bytes that Main's thread wrote. */
  private byte[] save(IntentForResult dialog) throws InterruptedException {
    Uri to = Uri.parse("content://docs/out");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The shadow resolver hands this stream to Main when it opens the Uri for writing, so the
    // written bytes collect in out.
    shadowOf(main.getContentResolver()).registerOutputStream(to, out);
    shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(to));
    // Polls at most 100 times at 20 ms, about two seconds, idling the main looper each time so a
    // toast posted back from the writer runs. It stops at the first toast of any kind.
    for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A failure toast also ends the loop, so its text is checked here.
    assertEquals("Dosya kaydedildi.", ShadowToast.getTextOfLatestToast());
    return out.toByteArray();
  }

  @Test
  public void loadsBundledPage() {
    assertEquals(HOME + "index.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void servesAssets() throws Exception {
    WebResourceResponse r = client.shouldInterceptRequest(web, request(HOME, true));
    assertEquals("text/html", r.getMimeType());
    assertEquals("utf-8", r.getEncoding());
    assertTrue(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8)
        .contains("<title>LGS Sorular</title>"));
    // A directory path is also answered with a page rather than a 404.
    r = client.shouldInterceptRequest(web, request(HOME + "sehir/", true));
    assertTrue(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Şehir"));
    // A path that climbs out with .. is refused the same way as a missing file: a response with
    // status 404, not null.
    for (String bad : new String[] {"sehir/../index.html", "yok.js"}) {
      r = client.shouldInterceptRequest(web, request(HOME + bad, true));
      assertEquals(404, r.getStatusCode());
      assertEquals("Missing", r.getReasonPhrase());
    }
    assertNull(client.shouldInterceptRequest(web, request("https://example.org/", true)));
  }

  @Test
  public void opensOutsideLinks() {
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "sehir/", true)));
    // A sub-frame navigation to another host is left to the WebView.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/", false)));
    // A main-frame link to another host is consumed and opened with ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true)));
    Intent view = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/", view.getDataString());
    // mailto is consumed, yet no activity is started for it.
    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@example.org", true)));
    assertNull(shadowOf(main).getNextStartedActivity());
    // From here on, starting an activity that nothing resolves fails, which drives Main into its
    // failure toast.
    shadowOf(main.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true)));
    assertEquals("Bağlantı açılamadı.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void exportsJson() throws Exception {
    prompt("https://example.org/", "pusula-export", "{}", true);
    prompt(HOME, "başka", "{}", false);
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    assertEquals("ok", prompt(HOME, "pusula-export", "{}", true).getStringResult());
    // A cancelled dialog ends the export, so the next one starts.
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    // The non-ASCII letter checks that the saved bytes are UTF-8.
    String json = "{\"sorular\":\"Soru ğ\"}";
    assertEquals("ok", prompt(HOME + "index.html", "pusula-export", json, true).getStringResult());
    IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
    assertEquals("application/json", dialog.intent.getType());
    assertEquals("Galranex-Yedek.json", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    // While a save dialog is pending, a further export is claimed but not confirmed, so its result
    // is null.
    assertNull(prompt(HOME, "pusula-export", "{}", true).getStringResult());
    assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), save(dialog));
  }

  @Test
  public void exportsPdf() throws Exception {
    // An unusable payload shows the failure toast and opens no dialog.
    prompt(HOME, "pusula-pdf", "A", true);
    assertEquals("Dışa aktarma başlatılamadı.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    // Cleared because save() stops at any toast, and this stale one would end its wait at once.
    ShadowToast.reset();
    assertEquals("ok", prompt(HOME, "pusula-pdf", "JVBERi0=", true).getStringResult());
    IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
    assertEquals("application/pdf", dialog.intent.getType());
    assertEquals("Galranex-Sorular.pdf", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    // The saved bytes are what Main derives from the prompt's text, not the text itself.
    assertArrayEquals("%PDF-".getBytes(StandardCharsets.US_ASCII), save(dialog));
  }

  @Test
  public void picksFiles() {
    // One slot per chooser callback, so each test step can check its own callback.
    Uri[][] got = new Uri[2][];
    assertTrue(chrome.onShowFileChooser(web, u -> got[0] = u, params(FileChooserParams.MODE_OPEN)));
    Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    assertFalse(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    chrome.onShowFileChooser(web, u -> got[1] = u, params(FileChooserParams.MODE_OPEN_MULTIPLE));
    assertNull(got[0]);
    open = shadowOf(main).getNextStartedActivityForResult().intent;
    assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Five items: the two non-docs ones, the content Uri under the app's own authority and the
    // file Uri, are dropped from the delivered array.
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
    for (String u : new String[] {"content://docs/2", "content://docs/3",
        "content://tr.galranex.lgs/own", "file:///sdcard/a"})
      clip.addItem(new ClipData.Item(Uri.parse(u)));
    Intent data = new Intent();
    data.setClipData(clip);
    shadowOf(main).receiveResult(open, Activity.RESULT_OK, data);
    assertArrayEquals(new Uri[] {Uri.parse("content://docs/1"), Uri.parse("content://docs/2"),
        Uri.parse("content://docs/3")}, got[1]);
    // Preset to an empty array so that a later null proves the callback ran with null on cancel.
    got[0] = new Uri[0];
    chrome.onShowFileChooser(web, u -> got[0] = u, params(FileChooserParams.MODE_OPEN));
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
  }

  @Test
  public void showsFullscreenAndBacksOut() {
    View video = new View(main);
    // Counts hide callbacks per custom view.
    int[] hidden = new int[2];
    chrome.onShowCustomView(video, () -> hidden[0]++);
    assertEquals(View.GONE, web.getVisibility());
    assertSame(frame, video.getParent());
    // A second view while one is showing is refused at once through its own callback, and the
    // first view stays.
    chrome.onShowCustomView(new View(main), () -> hidden[1]++);
    assertEquals(1, hidden[1]);
    assertEquals(0, hidden[0]);
    // Back in fullscreen removes the view, shows the WebView again and runs the first view's
    // callback.
    main.onBackPressed();
    assertEquals(View.VISIBLE, web.getVisibility());
    assertNull(video.getParent());
    assertEquals(1, hidden[0]);
    chrome.onShowCustomView(video, () -> hidden[0]++);
    // onHideCustomView takes the same exit path as back.
    chrome.onHideCustomView();
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(2, hidden[0]);
  }

  @Test
  public void backButtonAsksThePage() {
    main.onBackPressed();
    // Outside fullscreen, back asks the page first by evaluating script.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("leaveCity()"));
    // "true" means the page handled back, so there is neither history navigation nor finish.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    assertFalse(main.isFinishing());
    shadowOf(web).setCanGoBack(true);
    // "false" falls back to WebView history when there is some; with none, the activity finishes.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(main.isFinishing());
  }

  @Test
  public void padsForSystemBarsOutsideFullscreen() {
    WindowInsets in = new WindowInsets.Builder()
        .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build();
    frame.dispatchApplyWindowInsets(in);
    assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {frame.getPaddingLeft(),
        frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()});
    // In fullscreen the insets are ignored; only top and bottom padding are checked as zero.
    chrome.onShowCustomView(new View(main), () -> {});
    frame.dispatchApplyWindowInsets(in);
    assertEquals(0, frame.getPaddingTop() + frame.getPaddingBottom());
  }

  @Test
  public void passesLifecycleToWebView() {
    // Starts non-null so that a null at the end shows destroy answered the pending chooser.
    Uri[][] got = {new Uri[0]};
    chrome.onShowFileChooser(web, u -> got[0] = u, params(FileChooserParams.MODE_OPEN));
    app.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    app.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    // Destroy cancels the pending chooser, destroys the WebView and detaches it from the frame.
    app.pause().stop().destroy();
    assertNull(got[0]);
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(web.getParent());
  }
}
