/*
 * The start: creates Main as a device would under Robolectric, the host here, prints the URL that
 * Main loaded and asks Main's WebViewClient for it, printing the answer's status, MIME type and
 * the page's title.
 */
package tr.galranex.lgs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    ViewGroup content = main.findViewById(android.R.id.content);
    WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    System.out.println(url);
    Uri uri = Uri.parse(url);
    WebResourceRequest q = (WebResourceRequest) Proxy.newProxyInstance(
        Start.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? uri : true);
    WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, q);
    // An answer made without a status has 0 here, which WebView sends as 200 OK.
    System.out.println(r.getStatusCode() == 0 ? 200 : r.getStatusCode());
    System.out.println(r.getMimeType());
    String page = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
    System.out.println(title.find() ? title.group(1) : "");
  }
}
