/*
 * Connects the app's WebView to its page-loading events. It persists cookies and fires the
 * registered page-finished listeners when a page completes. It reports load errors, and taps made
 * while offline, to one error callback. It answers every certificate error with a dialog whose two
 * buttons both cancel the load. The owning activity creates it once, registers listeners on it,
 * and installs it on the WebView.
 */
package com.alrazo.ticket;

import app.util.AppUtils;

import callback.Callback;
import callback.CallbackList;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.alrazo.ticket.android.R;

public class AppWebViewClient extends WebViewClient {
  /**
   * Listeners run on each onPageFinished; onReceivedError calls clear() on this list instead of
   * firing it.
   */
  private final CallbackList loadCallbacks = new CallbackList();
  private AppCompatActivity activity;
  private Callback errorCallback;

  AppWebViewClient(AppCompatActivity activity) {
    super();
    this.activity = activity;
  }

  public void addPageFinishedListener(Callback callback) {
    loadCallbacks.add(callback);
  }

  public void setErrorCallback(Callback callback) {
    errorCallback = callback;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);



    // Cookies are written to storage on each finished page: through CookieSyncManager below
    // LOLLIPOP, and through CookieManager.flush() from LOLLIPOP on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().sync();
    } else {
      CookieManager.getInstance().flush();
    }


    loadCallbacks.fire();
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);

    // After a failed load the pending page-finished listeners are cleared, so a later successful
    // page will not run them.
    loadCallbacks.clear();

    // The callback is one-shot here: it receives the integer error code and is then nulled, so
    // later errors go unreported until setErrorCallback is called again.
    if (errorCallback != null) {
      errorCallback.onResult(errorCode);
      errorCallback = null;
    }
  }

  @Override
  public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    // 인증서 오류 시 사용자에게 알리고 연결을 취소한다.

       androidx.appcompat.app.AlertDialog.Builder builder =
           new androidx.appcompat.app.AlertDialog.Builder(activity);
       // Both buttons call handler.cancel(), so a page with a certificate error never loads
       // whichever button is pressed.
       builder
           .setMessage(R.string.security_certification_not_trusted)
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                   handler.cancel();
                 }
               })
           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                   handler.cancel();
                 }
               });
       builder.create().show(); // 경고창 표시.

  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Offline, the callback gets the URL string rather than an error code and stays registered;
    // returning true stops the WebView from loading the URL, and false lets it load normally.
    if (!AppUtils.isNetworkConnected(activity)) {
      if (errorCallback != null) {
        errorCallback.onResult(url);
      }
      return true;
    }
    return false;
  }


}
