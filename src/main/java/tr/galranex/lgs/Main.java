/*
 * Hosts a WebView that serves the app's bundled assets under a virtual https origin named after
 * the package, and links that page to Android for picking files, saving exports and showing
 * fullscreen video. Local answers requests to that origin from the APK assets and sends other
 * https page navigations to an outside viewer. Chrome turns two prompt messages into a save
 * dialog, keeping the bytes in export until onActivityResult writes them on a worker thread. File
 * choosers keep their callback in pick until the result arrives, and the fullscreen state in full
 * and closing is shared by Chrome, leaveFull, the insets listener and the back button.
 */
package tr.galranex.lgs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public final class Main extends Activity {
  /**
   * Request codes that tell the open-document result apart from the create-document result in
   * onActivityResult.
   */
  private static final int OPEN = 11, SAVE = 12;

  private WebView web;
  private FrameLayout frame;
  private View full;
  private WebChromeClient.CustomViewCallback closing;
  /**
   * Pending chooser callback; each path that replaces it or gives up answers the old one with null
   * first.
   */
  private ValueCallback<Uri[]> pick;
  /**
   * Bytes waiting for the save dialog; while non-null, onJsPrompt refuses another export.
   */
  private byte[] export;

  @Override
  protected void onCreate(final Bundle state) {
    super.onCreate(state);
    frame = new FrameLayout(this);
    web = new WebView(this);
    // Alt gezinme çubuğu içeriğin üzerine çıkmasın.
    frame.setOnApplyWindowInsetsListener((v, in) -> {
      // Padding is applied only outside fullscreen, so a custom view covers the whole screen; the
      // insets are returned unconsumed.
      if (full == null) {
        v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
            in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
      } else v.setPadding(0, 0, 0, 0);
      return in;
    });
    frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(frame);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // File and content access stay off because pages are served from assets through
    // shouldInterceptRequest.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(true);
    web.setWebViewClient(new Local());
    web.setWebChromeClient(new Chrome());
    web.loadUrl("https://" + getPackageName() + "/index.html");
  }

  @Override
  protected void onActivityResult(final int req, final int res, final Intent data) {
    super.onActivityResult(req, res, data);
    boolean ok = res == RESULT_OK && data != null;
    if (req == OPEN && pick != null) {
      ArrayList<Uri> out = new ArrayList<>();
      if (ok) {
        ClipData clip = data.getClipData();
        if (clip != null) {
          for (int i = 0; i < clip.getItemCount(); i++)
            out.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) out.add(data.getData());
        // Drops null Uris, non-content schemes and Uris whose authority is this app's own package.
        out.removeIf(u -> u == null || !"content".equals(u.getScheme())
            || getPackageName().equals(u.getAuthority()));
      }
      // pick is cleared before the callback runs, so it cannot be answered twice.
      ValueCallback<Uri[]> cb = pick;
      pick = null;
      // An empty list is reported as null, the value WebView takes as a cancelled choice.
      cb.onReceiveValue(out.isEmpty() ? null : out.toArray(new Uri[0]));
    } else if (req == SAVE && export != null) {
      // export is cleared before any check, so a cancelled dialog also ends the export and lets
      // the next one start.
      final byte[] out = export;
      export = null;
      if (!ok || data.getData() == null || !"content".equals(data.getData().getScheme()))
        return;
      final Uri to = data.getData();
      new Thread(() -> {
        // Mode "wt" truncates, so overwriting a longer file leaves no old tail; the write runs off
        // the UI thread and toasts are posted back to it.
        try (OutputStream stream = getContentResolver().openOutputStream(to, "wt")) {
          if (stream == null) throw new IOException();
          stream.write(out);
          stream.flush();
          runOnUiThread(() -> notice("Dosya kaydedildi."));
        } catch (Exception e) {
          runOnUiThread(() -> notice("Dosya kaydedilemedi."));
        }
      }).start();
    }
  }

  @Override
  public void onBackPressed() {
    if (full != null) {
      leaveFull();
      return;
    }
    // Önce sayfadaki tam ekran, şehir görünümü ve açık pencere kapanır.
    web.evaluateJavascript("(()=>{"
        + "if(document.fullscreenElement){document.exitFullscreen();return true}"
        + "if(typeof cityFrame!=='undefined'&&cityFrame){leaveCity();return true}"
        + "const d=document.querySelector('dialog[open]');"
        + "if(!d)return false;"
        + "if(d.querySelector('#screen.expanded')){endExpand();return true;}"
        + "d.close();return true})()",
        v -> {
          // evaluateJavascript gives the result as JSON text, so only the string "true" counts;
          // anything else goes back in history or finishes.
          if (!"true".equals(v)) {
            if (web.canGoBack()) web.goBack();
            else finish();
          }
        });
  }

  @Override
  protected void onPause() {
    web.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    web.onResume();
  }

  @Override
  protected void onDestroy() {
    if (pick != null) pick.onReceiveValue(null);
    leaveFull();
    // The WebView is detached from the layout before destroy.
    frame.removeView(web);
    web.destroy();
    super.onDestroy();
  }

  private void leaveFull() {
    // Returns at once outside fullscreen, so onDestroy and onHideCustomView can call it without
    // checking.
    if (full == null) return;
    frame.removeView(full);
    full = null;
    web.setVisibility(View.VISIBLE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    // full is already null here, so if onCustomViewHidden leads back to onHideCustomView,
    // leaveFull returns at once.
    WebChromeClient.CustomViewCallback cb = closing;
    closing = null;
    if (cb != null) cb.onCustomViewHidden();
  }

  private boolean local(Uri u) {
    return "https".equals(u.getScheme()) && getPackageName().equals(u.getHost())
        && u.getUserInfo() == null && u.getPort() == -1;
  }

  private void notice(String s) {
    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
  }

  /**
   * Chooses the MIME type by suffix; anything unlisted, such as logo.png, falls to
   * application/octet-stream.
   */
  private String type(String p) {
    if (p.endsWith(".mjs") || p.endsWith(".js")) return "application/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".html")) return "text/html";
    if (p.endsWith(".webp")) return "image/webp";
    if (p.endsWith(".jpg")) return "image/jpeg";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".woff2")) return "font/woff2";
    if (p.endsWith(".mp4")) return "video/mp4";
    if (p.endsWith(".wasm")) return "application/wasm";
    if (p.endsWith(".ttf")) return "font/ttf";
    if (p.endsWith(".txt")) return "text/plain";
    return "application/octet-stream";
  }

  private final class Local extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView v, final WebResourceRequest q) {
      Uri u = q.getUrl();
      // Non-local requests return null, so WebView loads them itself.
      if (!local(u)) return null;
      try {
        String p = u.getPath();
        if ("/sehir/".equals(p)) p = "/sehir/index.html";
        if (p == null || p.equals("/")) p = "/index.html";
        // Paths with "..", backslashes or no leading slash throw into the catch below and get a
        // 404.
        if (p.contains("..") || p.contains("\\") || !p.startsWith("/")) throw new IOException();
        // The leading slash is removed because asset paths are relative.
        p = p.substring(1);
        String t = type(p);
        // Only text and javascript types get a charset; binary types get null.
        String c = t.startsWith("text/") || t.endsWith("javascript") ? "utf-8" : null;
        return new WebResourceResponse(t, c, getAssets().open(p));
      } catch (IOException missing) {
        // Failures get an empty 404 rather than null, so a missing asset never falls through to
        // the network.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Missing",
            Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0]));
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView v, final WebResourceRequest q) {
      if (!q.isForMainFrame()) return false;
      Uri u = q.getUrl();
      // Local navigation stays in the WebView, other https links open outside it, and all other
      // schemes are blocked by returning true.
      if (local(u)) return false;
      if ("https".equals(u.getScheme())) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception none) { notice("Bağlantı açılamadı."); }
      }
      return true;
    }
  }

  private final class Chrome extends WebChromeClient {
    @Override
    public boolean onJsPrompt(final WebView v, final String url, final String msg,
        final String def, final JsPromptResult r) {
      if (url == null || !local(Uri.parse(url))) {
        r.cancel();
        return true;
      }
      boolean pdf = "pusula-pdf".equals(msg);
      // Other prompt messages return false and get WebView's default prompt.
      if (!pdf && !"pusula-export".equals(msg)) return false;
      // Refused while an export is pending, when there is no payload, or when it is longer than
      // 40,000,000 characters.
      if (export != null || def == null || def.length() > 40_000_000) {
        r.cancel();
        return true;
      }
      try {
        // The PDF payload arrives as Base64 and is decoded, while the export text is stored as
        // UTF-8 bytes; a decoding error lands in the catch.
        export = pdf ? Base64.decode(def, Base64.DEFAULT) : def.getBytes(StandardCharsets.UTF_8);
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(pdf ? "application/pdf" : "application/json");
        i.putExtra(Intent.EXTRA_TITLE, pdf ? "Galranex-Sorular.pdf" : "Galranex-Yedek.json");
        startActivityForResult(i, SAVE);
        // Confirming means only that the dialog started; the saved or failed result is reported
        // later by toast.
        r.confirm("ok");
      } catch (Exception e) {
        export = null;
        r.cancel();
        notice("Dışa aktarma başlatılamadı.");
      }
      return true;
    }

    @Override
    public boolean onShowFileChooser(final WebView v, final ValueCallback<Uri[]> c,
        final FileChooserParams p) {
      String u = v.getUrl();
      if (u == null || !local(Uri.parse(u))) return false;
      // An earlier pending chooser is answered with null before it is replaced.
      if (pick != null) pick.onReceiveValue(null);
      pick = c;
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
      i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
      try {
        startActivityForResult(i, OPEN);
      } catch (Exception none) {
        pick.onReceiveValue(null);
        pick = null;
        notice("Dosya seçici açılamadı.");
      }
      return true;
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback cb) {
      // A second custom view while one is showing is refused by hiding it at once.
      if (full != null) {
        cb.onCustomViewHidden();
        return;
      }
      full = view;
      closing = cb;
      web.setVisibility(View.GONE);
      frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
      leaveFull();
    }
  }
}
