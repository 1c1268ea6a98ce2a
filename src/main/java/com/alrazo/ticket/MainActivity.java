/*
 * Hosts the app's web front end in one WebView and bridges it to native features. On creation it
 * configures the WebView, installs the page and chrome clients, and loads a start URL that carries
 * device details. It may then open a URL passed in the launch intent. The chrome client handles
 * geolocation prompts, fullscreen video and file uploads through one-shot callback fields
 * (permission, back press, activity result), which later system callbacks consume and null out.
 * Work posted from elsewhere goes through postMessage to a weakly held handler. The static webView
 * and activity registry are shared by every MainActivity instance, and onResume repoints webView
 * at the resumed activity's view.
 */
package com.alrazo.ticket;

import app.security.SecurityPolicy;
import app.util.ActivityRegistry;
import app.util.AppUtils;
import app.util.SecurePreferences;
import app.util.ServerConfig;

import callback.Callback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alrazo.ticket.android.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
  // 액티비티 수 세기 위한 레지스트리
  protected static ActivityRegistry activityCounter = new ActivityRegistry();
  /**
   * Static and shared by every instance; openPopup and other static callers load into whichever
   * view was last assigned by initWebView or onResume.
   */
  public static WebView webView;
  /**
   * One params instance, reused both for the video view in its container and for the container in
   * the decor view.
   */
  final private static FrameLayout.LayoutParams fullScreenParams =
      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
  /**
   * Called once with resultCode == RESULT_OK for request code 1001, then cleared.
   */
  protected Callback activityResultCallback;
  // 권한 요청을 위한 콜백 핸들러
  protected Callback permissionCallback;
  // onResume 시 검사하는 보안 객체
  private final SecurityPolicy securityPolicy = new SecurityPolicy();
  // 메인 스레드 메시지 핸들러
  private final ActivityHandler messageHandler = new ActivityHandler(this);
  /**
   * One-shot override for the Back key, set while a file chooser is pending; onBackPressed runs it
   * and nulls it instead of navigating.
   */
  protected Callback backPressCallback;
  private FusedLocationProviderClient locationProvider;
  // 웹으로 전달할 좌표 정보
  private Location lastLocation;
  private double longitude;
  private double latitude;
  // 파일 업로드 수신 Callback
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Single-URI upload callback, consumed only by request code 2002 in onActivityResult.
   */
  private ValueCallback<Uri> uploadMessage;
  /**
   * Camera output target for the current file chooser; it is returned when the capture result
   * comes back with no data intent.
   */
  private Uri cameraImageUri;
  // 웹 가져오기 위한 클라이언트
  public AppWebViewClient webViewClient;
  // Back key 연속 두번 눌릴 경우를 체크 하기 위한 변수
  private long lastBackPressTime;
  /**
   * customView, customViewContainer and customViewCallback are set together while fullscreen video
   * is shown and nulled when it is hidden; a non-null customView means video is showing.
   */
  private View customView;
  private FrameLayout customViewContainer;
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Must be created before initialize(), because loadInitialUrl reads device details from it.
   */
  protected SecurePreferences deviceInfo;
  /**
   * 웹뷰 초기화
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView() {
    // 개발시 크롬 dev tool 사용 OFF
    WebView.setWebContentsDebuggingEnabled(false);

    // Assigns the shared static webView, so calling this again, as reloadWebView does, rebinds it
    // to this activity's view.
    webView = findViewById(R.id.mainWebView);
    // Page scripts reach the JsBridge instance as a global object named AlrazoTicket.
    webView.addJavascriptInterface(new JsBridge(this), "AlrazoTicket");
    configureWebView(webView, webView.getSettings());
    initWebViewClient();
  }

  /**
   * 웹뷰 설정
   */
  @SuppressLint("SetJavaScriptEnabled")
  public static void configureWebView(WebView webView, WebSettings settings) {
    // 스크롤바를 콘텐츠 위에 겹쳐 표시
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    // 스크롤바 자동 숨김
    webView.setScrollbarFadingEnabled(true);
    // KITKAT 이상은 하드웨어 가속, 그 미만은 소프트웨어 렌더링
    webView.setLayerType(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? View.LAYER_TYPE_HARDWARE
            : View.LAYER_TYPE_SOFTWARE,
        null);

    // Content and file URIs may load, but file URLs get no access to other file or any other
    // origin.
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setGeolocationEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setBuiltInZoomControls(true);
    settings.setSupportZoom(true);
    settings.setDisplayZoomControls(false);


    webView
        .getSettings()
        .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 넓이 제대로 떨어지게 함

    settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 렌더 우선순위높게
    // Cached copies are used even when stale, and the network only when nothing is cached.
    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 캐시 우선 사용
    settings.setDomStorageEnabled(true); // domstorage 활성화

    // 스크롤바 제거
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);

    // statusbar 높이 얻기
    int resourceId = webView.getResources().getIdentifier("status_bar_height", "dimen", "android");
    float statusBarHeight = 0;
    if (resourceId > 0) {
      statusBarHeight = webView.getResources().getDimension(resourceId);
    }
    float deviceDensity = webView.getResources().getDisplayMetrics().scaledDensity;

    // 앱과 웹사이트 구분을 위해 UserAgent 설정값 조절
    // 현재 설정값에 추가 설정
    // statusBar 값 추가
    settings.setUserAgentString(
        settings.getUserAgentString()
            + " inApp_Android "
            + "statusBar : "
            + statusBarHeight
            + " scale : "
            + deviceDensity);

    // HTTPS 페이지 HTTP 리소스 혼합콘텐츠 - 허용하지 않음
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
  }

  private void initWebViewClient() {
    // getWebViewClient creates the client lazily once, so the WebView, the error callback and the
    // page-finished listeners all share the same instance.
    webView.setWebViewClient(getWebViewClient());
    // 서버 접속 에러 시 처리
    getWebViewClient()
        .setErrorCallback(
            new Callback() {
              @Override
              public void onResult(Object payload) {
                // An error code of -2 restarts the app; any other payload, including the URL
                // string sent when offline, shows the network alert.
                if (payload.toString().equals("-2")) {
                  AppUtils.restartApp(MainActivity.this);
                } else {
                  showNetworkAlert(payload.toString());
                }
              }
            });

    Intent i = getIntent();
    // A height of 0, the default when the extra is absent, leaves the layout height unchanged.
    int webViewHeight = i.getIntExtra("mainActivityWebViewHeight", 0);
    if (webViewHeight > 0) {
      ViewGroup.LayoutParams webViewLayout = webView.getLayoutParams();
      webViewLayout.height = webViewHeight;
      webView.setLayoutParams(webViewLayout);
    }
  }

  private void hideSystemUi() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From LOLLIPOP content draws behind a transparent status bar; older versions hide the
      // status bar entirely.
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    } else {
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  public static void openPopup(final AppCompatActivity activity, final String url) {
    Log.d("AlrazoTicket","OpenPop / "+ ServerConfig.deviceInfoUrl +url);
    // A url containing any of these substrings anywhere is loaded unchanged; anything else is
    // treated as a path and prefixed with ServerConfig.baseUrl.
    if (url.contains("www") || url.contains("https") || url.contains("http")) {
      webView.loadUrl(url);
    } else {
      webView.loadUrl(ServerConfig.baseUrl + url);
    }
  }

  /**
   * 세션 쿠키를 제거하고 메인 액티비티를 새 태스크로 재시작
   */
  public static void restartActivity(final AppCompatActivity activity) {
    // Session cookies are removed only on LOLLIPOP and later. NEW_TASK with CLEAR_TASK finishes
    // the existing task's activities, so one fresh MainActivity remains.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().removeSessionCookies(null);
    }
    Intent i = new Intent(activity, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(i);
  }

  private void setFullscreenFlag(boolean isFullscreen) {
    final Window window = getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    // Only FLAG_FULLSCREEN is toggled and every other window flag is kept; when leaving fullscreen
    // a still-attached video view is also made to show system UI.
    if (isFullscreen) {
      attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    } else {
      attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      if (customView != null) {
        customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
    window.setAttributes(attributes);
  }

  private void setupChromeClient() {
    // 웹뷰 세팅
    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            finish();
          }

          @Override
          public void onGeolocationPermissionsShowPrompt(
              String origin, final GeolocationPermissions.Callback callback) {

            // The permission result arrives later through onRequestPermissionsResult, so setting
            // the callback right after the request still catches it; retain=false means the origin
            // is asked again next time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              // 위치 권한을 요청하고 결과에 따라 허용한다
              ActivityCompat.requestPermissions(
                  MainActivity.this,
                  new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                  0);
              setPermissionCallback(
                  new Callback() {
                    @Override
                    public void onResult(Object payload) {
                      final boolean granted = Boolean.parseBoolean(payload.toString());
                      callback.invoke(origin, granted, false);
                    }
                  });
            } else {
              // M 미만은 바로 허용한다
              callback.invoke(origin, true, false);
            }
          }

          @SuppressLint("SourceLockedOrientationActivity")
          @Override
          public void onHideCustomView() {
            if (customView == null) {
              return;
            }
            // setFullscreenFlag(false) runs while customView is still set, so it can reset the
            // video view's UI flags before the fields are nulled.
            hideSystemUi();

            // Hide the custom view.
            setFullscreenFlag(false);
            // Remove the custom view from its container.
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            decorView.removeView(customViewContainer);
            customViewContainer = null;
            customView = null;
            // Notify the chrome client that we exited custom view mode and it can clean up.
            customViewCallback.onCustomViewHidden();
            // Restore portrait orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }

          @Override
          public void onShowCustomView(View view, CustomViewCallback callback) {
            // Immersive sticky mode hides the navigation bar on KITKAT and later, before the
            // duplicate check, so it applies even to a rejected second video.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              getWindow()
                  .getDecorView()
                  .setSystemUiVisibility(
                      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            // If we already called onShowCustomView and it isn't processed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
              if (customView != null) {
                // We can't really handle multiple custom views so just reject the subsequent video.
                callback.onCustomViewHidden();
                return;
              } else {
                // 센서 방향에 따라 회전 허용
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // The video view is wrapped in a new container that fills the decor view and
                // covers the WebView until onHideCustomView removes it.
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                customViewContainer = new FrameLayout(MainActivity.this);
                customViewContainer.addView(view, fullScreenParams);
                decorView.addView(customViewContainer, fullScreenParams);
                customView = view;

                // Finally show the custom view container.
                setFullscreenFlag(true);

                customViewCallback = callback;
              }
            }
            super.onShowCustomView(view, callback);
          }

          // Returning true takes ownership of filePathCallback, so every path must end by calling
          // onReceiveValue: the Back key delivers null, a denied permission delivers null, and a
          // granted one hands it to onActivityResult.
          @Override
          public boolean onShowFileChooser(
              final WebView webView,
              final ValueCallback<Uri[]> filePathCallback,
              FileChooserParams fileChooserParams) {

            setBackPressCallback(
                new Callback() {
                  @Override
                  public void onResult(Object payload) {
                    setPermissionCallback(null);
                    filePathCallback.onReceiveValue(null);
                    MainActivity.this.filePathCallback = null;
                  }
                });
            setPermissionCallback(
                new Callback() {
                  @Override
                  public void onResult(Object payload) {
                    final boolean granted = Boolean.valueOf(payload.toString());
                    if (!granted) {
                      setBackPressCallback(null);
                      filePathCallback.onReceiveValue(null);
                      MainActivity.this.filePathCallback = null;
                      return;
                    }
                    MainActivity.this.filePathCallback = filePathCallback;
                    // 파일 선택 인텐트 객체 생성
                    String mimeType = fileChooserParams.getAcceptTypes()[0];
                    // 카메라 이미지 uri 생성
                    String imagePath =
                        getExternalFilesDir("image/*")
                            + File.separator
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg";
                    // The photo file is named by the current time in milliseconds under the app's
                    // external files directory, and it is shared through the app's FileProvider
                    // authority.
                    cameraImageUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", new File(imagePath));

                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    galleryIntent.setType("*/*");

                    Intent pickIntent =
                        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    final Intent captureIntent =
                        new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // The chooser offers any file type through GET_CONTENT, with image pick and
                    // camera capture as extra choices; the result comes back to onActivityResult
                    // with code 2001.
                    Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.file_chooser_title));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {pickIntent, captureIntent});

                    startActivityForResult(chooserIntent, 2001);
                  }
                });

            // 카메라 및 이미지 읽기 권한 요청
            String [] permissions = new String[] {
                Manifest.permission.CAMERA,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            ActivityCompat.requestPermissions(MainActivity.this, permissions, 0);
            return true;
          }
        });
  }

  protected void showLoading() {
    final View mainLoadingView = findViewById(R.id.mainLoadingView);
    mainLoadingView.setVisibility(View.VISIBLE);
    AnimationDrawable iconAnim= (AnimationDrawable) findViewById(R.id.mainLoadingIcon).getBackground();
    iconAnim.start();
    // The loading overlay is hidden by the next page that finishes, through a listener on the
    // shared client.
    getWebViewClient()
        .addPageFinishedListener(
            new Callback() {
              @Override
              public void onResult(Object payload) {
                hideLoading();
              }
            });
  }

  protected void showNetworkAlert(String msg) {
    findViewById(R.id.networkAlertView).setVisibility(View.VISIBLE);


    // The alert stays visible while still offline; once connected, a tap rebuilds the WebView,
    // reloads the start page and hides the alert.
    findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(AppUtils.isNetworkConnected(MainActivity.this)) {
            reloadWebView();
          findViewById(R.id.networkAlertView).setVisibility(View.GONE);
        }
      }
    });
  }

  protected void showPopup() {
    // Shows an animated overlay that the next finished page hides.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    final View mainPopupView = findViewById(R.id.mainPopupView);
    final View mainPopupIcon = findViewById(R.id.mainPopupIcon);
    AnimationDrawable iconAnim= (AnimationDrawable) mainPopupIcon.getBackground();
    iconAnim.start();
    mainPopupView.setVisibility(View.VISIBLE);

    getWebViewClient()
            .addPageFinishedListener(
                    new Callback() {
                      @Override
                      public void onResult(Object payload) {
                        mainPopupView.setVisibility(View.GONE);
                        ((AnimationDrawable) mainPopupIcon.getBackground()).stop();
                      }
                    });
  }

  public void closeActivity() {
    finish();
  }

  @SuppressLint("MissingPermission")
  public void getUserLocation(String pageType, boolean currentPosition) {

    // getLastLocation gives the cached fix, which is null when none exists; in that case nothing
    // is sent to the page.
    locationProvider
        .getLastLocation()
        .addOnSuccessListener(
            this,
            new OnSuccessListener<Location>() {
              // 퍼미션 허용 확인
              @Override
              public void onSuccess(Location location) {
                // GPS 및 데이터 사용 확인
                if (location != null) {
                  // 좌표값 할당
                  lastLocation = location;
                  longitude = lastLocation.getLongitude();
                  latitude = lastLocation.getLatitude();

                  // map에 변수 할당
                  HashMap<String, Object> map =
                      new HashMap<String, Object>() {
                        {
                          put("permission", "allow");
                          // Coordinates are sent as strings and permission is always "allow" on
                          // this path.
                          put("lat", latitude + "");
                          put("lng", longitude + "");
                          put("pagetype", pageType);
                        }
                      };
                  // JS callback 호출
                  callJavascript("getLocationData", map);
                } else {
                  Log.d("getUserLocation", "location_null");
                }
              }
            })
        .addOnFailureListener(
            this,
            new OnFailureListener() {

              @Override
              public void onFailure(Exception e) {
                Log.d("getUserLocation", e + "");
              }
            });
  }

  /**
   * Lazily creates the single client for this activity; every caller must use this getter rather
   * than the field.
   */
  protected AppWebViewClient getWebViewClient() {
    if (webViewClient == null) {
      webViewClient = new AppWebViewClient(MainActivity.this);
    }
    return webViewClient;
  }

  /** 백버튼 누름 처리 */
  public void handleBackPress() {
    // WebView history comes first. Only with no history is the activity closed: with one
    // registered activity, two presses within 2000 ms are needed (first at 10000 shows the toast,
    // second at 11500 gives 1500 < 2000 and closes, at 12500 it would toast again).
    if (webView.canGoBack()) {
        webView.goBack();
    } else {
      if (activityCounter.count() == 1) {
        // 마지막 액티비티일 경우 2초 안에 Back key 를 다시 눌러야 종료
        // * 첫번째 누름에는 안내 토스트만 표시
        if (System.currentTimeMillis() - lastBackPressTime < 2000L) {
          closeActivity();
        } else {
          lastBackPressTime = System.currentTimeMillis();
          Toast.makeText(getApplicationContext(), R.string.back_key_pressed,Toast.LENGTH_SHORT).show();
        }
      } else {
        // 두개 이상 액티비티가 떠있다면, 그냥 종료
        closeActivity();
      }
    }
  }

  /**
   * Runs on the handler's thread: 1003 evaluates the script text in m.obj, 1002 clears WebView
   * history, 1001 acts like the Back key. Other codes are ignored.
   */
  protected void handleInternalMessage(Message m) {
    switch (m.what) {
      case 1003:
        webView.evaluateJavascript(m.obj.toString(), null);
        break;
      case 1002:
        webView.clearHistory();
        break;
      case 1001:
        handleBackPress();
        break;
    }
  }

  protected void hideLoading() {
    findViewById(R.id.mainLoadingView).setVisibility(View.GONE);
    ((AnimationDrawable) findViewById(R.id.mainLoadingIcon).getBackground()).stop();
  }

  /**
   * Startup chooses among three paths: with no app URL it loads the start page; as the only
   * registered activity it loads the start page and opens the requested URL once that page
   * finishes; otherwise it opens the URL directly in this activity's WebView.
   */
  protected void initialize() {
    // 웹뷰 관련 초기화
    initWebView();
    setupChromeClient();
    Intent i = getIntent();
    final String requestedUrl = i.getStringExtra("mainActivityLoadUrl");
    // A requested URL outside the app's host counts as absent, so the start page loads instead.
    final String loadUrl =
        (requestedUrl != null && isAppUrl(requestedUrl)) ? requestedUrl : null;
    if (loadUrl == null) {
      loadInitialUrl();
      Log.d("AlrazoTicket","init() / "+loadUrl);
    }
    // 메인 액티비티가 이미 로딩 되고 있는지 체크
    else if (MainActivity.activityCounter.count() == 1) {
      getWebViewClient()
          .addPageFinishedListener(
              new Callback() {
                @Override
                public void onResult(Object payload) {
                  Log.d("AlrazoTicket","init() finish / "+loadUrl);
                  openUrl(loadUrl);
                }
              });
      loadInitialUrl();
    }
    // 메인화면이 로딩된 이후 일 경우 현재화면에서 바로 로드
    else {
      Log.d("AlrazoTicket","init() else / "+loadUrl);
      hideLoading();
      loadPageUrl(loadUrl);
    }
  }

  /**
   * A scheme-less path is resolved against ServerConfig.baseUrl first; the result counts only with
   * an http or https scheme and the same host as baseUrl, compared case-insensitively, so
   * "javascript:..." or another host returns false.
   */
  private static boolean isAppUrl(String url) {
    Uri target = Uri.parse(url);
    if (target.getScheme() == null) {
      target = Uri.parse(ServerConfig.baseUrl + url);
    }
    String scheme = target.getScheme();
    String baseHost = Uri.parse(ServerConfig.baseUrl).getHost();
    return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
        && baseHost != null
        && baseHost.equalsIgnoreCase(target.getHost());
  }

  /**
   * Shows the loading overlay before loading, so the next finished page (normally this one) hides
   * it.
   */
  protected void loadInitialUrl() {
    String s = buildDeviceQuery(this, deviceInfo);
    showLoading();
    Log.d("AlrazoTicket","load / "+ServerConfig.deviceInfoUrl+s);
    webView.loadUrl(ServerConfig.deviceInfoUrl + s);
  }

  /**
   * 시작 URL 의 기기 정보 쿼리
   */
  public static String buildDeviceQuery(Context context, SecurePreferences deviceInfo) {

    List<String> queryParams = new ArrayList<>();

    queryParams.add(AppUtils.formatQueryParam("appVersion", AppUtils.getVersionName(context)));
    queryParams.add(AppUtils.formatQueryParam("devicePushToken", deviceInfo.getDeviceToken()));
    queryParams.add(AppUtils.formatQueryParam("deviceId", deviceInfo.getDeviceId()));
    queryParams.add(AppUtils.formatQueryParam("deviceCountry", deviceInfo.getCountry()));
    queryParams.add(AppUtils.formatQueryParam("deviceLang", deviceInfo.getLanguage()));
    queryParams.add(AppUtils.formatQueryParam("devicePushYn", "true"));
    queryParams.add(AppUtils.formatQueryParam("deviceAutoLogin", "false"));
    queryParams.add(AppUtils.formatQueryParam("userId", deviceInfo.getUserId()));
    queryParams.add(AppUtils.formatQueryParam("deviceType", "Android"));
    queryParams.add(AppUtils.formatQueryParam("deviceOs", Build.VERSION.RELEASE));
    queryParams.add(AppUtils.formatQueryParam("deviceBarYn", String.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)));
    queryParams.add(AppUtils.formatQueryParam("deviceNotchYn", String.valueOf(AppUtils.isLgG710Device())));

    // The first parameter gets "?" and each later one "&", giving "?p1&p2&...&p12" in the order
    // added; each piece's format comes from AppUtils.formatQueryParam.
    String s = "";
    for (String param : queryParams) {
      s += (s.length() == 0 ? "?" : "&") + param;
    }
    return s;
  }

  protected void loadPageUrl(String url) {
    showPopup();
    Log.d("AlrazoTicket","load_url / "+ServerConfig.baseUrl+url);

      // The same scheme test as isAppUrl: only scheme-less paths get the base URL prefix.
      webView.loadUrl(Uri.parse(url).getScheme() == null ? ServerConfig.baseUrl + url : url);

  }

  @Override
  protected void onActivityResult(
      final int requestCode, final int resultCode, final Intent data) {
    // 1001 reports success as a boolean to the registered callback. 2001 completes the file
    // chooser. 2002 feeds the single-URI upload callback, or falls back to super when none is set.
    switch (requestCode) {
        case 1001:
            activityResultCallback.onResult(resultCode == RESULT_OK);
            activityResultCallback = null;
            break;
        case 2001:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Cancel or failure sends an empty array; OK with no data intent means the camera
                // wrote to cameraImageUri; otherwise the picked URIs are parsed from the intent.
                Uri[] results = new Uri[] {};
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        results = new Uri[] {cameraImageUri};
                    } else {
                        results =
                                WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    }
                }
                filePathCallback.onReceiveValue(results);
            } else {
                filePathCallback.onReceiveValue(null);
            }
            // Clearing the Back key callback here keeps a later Back press from delivering a
            // second value to the consumed chooser callback.
            setBackPressCallback(null);
            filePathCallback = null;
            break;
        default:
            if (requestCode == 2002) {
                if (uploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri result = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
            break;
      }
  }

  @Override
  public void onBackPressed() {
    if (backPressCallback != null) {
      backPressCallback.onResult(null);
      backPressCallback = null;
    } else {
      handleBackPress();
    }
  }



  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main_activity);

    // 기기 정보 저장소 초기화
    deviceInfo = new SecurePreferences(this);

    // 액티비티 레지스트리 등록
    activityCounter.register(this);

    hideSystemUi();

    // 구버전(LOLLIPOP 미만) 쿠키 동기화
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      //noinspection deprecation
      CookieSyncManager.createInstance(this);
    }

    // Activity 초기화 실행
    initialize();

    ViewCompat.setOnApplyWindowInsetsListener(
        findViewById(R.id.container),
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            // Insets are consumed here, so the WebView gets a bottom margin equal to the
            // navigation bar height and no top margin, and children receive no system insets.
            ViewGroup.MarginLayoutParams lps =
                (ViewGroup.MarginLayoutParams) MainActivity.this.webView.getLayoutParams();

            lps.topMargin = 0; // 상단 여백 없음
            int navigationBarHeight = insets.getSystemWindowInsetBottom(); // 하단 시스템 바 높이
            lps.bottomMargin = navigationBarHeight; // 하단 여백 설정
            MainActivity.this.webView.setLayoutParams(lps);
            return insets.consumeSystemWindowInsets();
          }
        });

    //locationProvider 활성화
    locationProvider = LocationServices.getFusedLocationProviderClient(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // 액티비티 레지스트리 등록 해제
    activityCounter.unregister(this);
  }

  @Override
  public void onNewIntent(Intent i) {
    super.onNewIntent(i);

    // Replacing the intent makes later getIntent() calls see the newest extras; nothing reloads
    // here.
    setIntent(i);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // 구버전(LOLLIPOP 미만) 쿠키 동기화
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.e("grantResults", grantResults.toString());
    // Results for code 99 are ignored. Any other code, including the 0 used by this activity's
    // requests, goes to permissionCallback, which must be set by then.
    if (requestCode == 99) {
      return;
    }
    // result[] 로 권한 허용 팝업창 뜬 후 허용 확인
    boolean granted = true;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }
    permissionCallback.onResult(granted);
    permissionCallback = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // 앞에 있던 다른 메인 액티비티가 닫힌 뒤에도 이 화면의 웹뷰를 가리키도록 한다
    webView = findViewById(R.id.mainWebView);
    if (securityPolicy.isCompromised(this)) {
      finish();
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync();
    }
  }

  public void openUrl(final String url) {
    openPopup(MainActivity.this, url);
  }

  /**
   * 핸들러에게 새 메시지를 요청
   *
   * @param wParam 메시지의 첫번째 파라미터
   * @param lParam 메시지의 두번째 파라미터
   */
  public final void postMessage(int wParam, Object lParam) {
    // The message goes to the looper of the thread that built the activity, the main thread, so
    // callers on other threads get WebView work done there.
    Message m = new Message();
    m.what = wParam;
    m.obj = lParam;

    messageHandler.sendMessage(m);
  }

  /**
   * onActivityResult 결과 콜백 등록
   */
  public void setActivityResultCallback(Callback callback) {
    this.activityResultCallback = callback;
  }

  public void setBackPressCallback(Callback callback) {
    backPressCallback = callback;
  }



  public void setPermissionCallback(Callback callback) {
    this.permissionCallback = callback;
  }



  /**
   * Every map entry becomes a JSON object whose text is passed as a quoted string, e.g.
   * alrazoAppCallback("getLocationData","{\"lat\":\"1.5\"}"), so the page receives a string it
   * must parse itself.
   */
  public final void callJavascript(String eventName, HashMap<String, Object> data) {
    final JSONObject s = new JSONObject();
    try {
      for (String key : data.keySet()) {
        s.put(key, data.get(key));
      }
      Log.d("AlrazoTicket",s+" / "+eventName);
      webView.evaluateJavascript(
          "javascript:alrazoAppCallback(" + JSONObject.quote(eventName) + "," + JSONObject.quote(s.toString()) + ")",
          null);
    } catch (Exception e) {
      Log.d("jsonException", e + "");
    }
  }

  /**
   * Calls the same page function with only the event name and no data argument.
   */
  public final void notifyWeb(String eventName) {
    webView.evaluateJavascript(
        "javascript:alrazoAppCallback(" + JSONObject.quote(eventName) + ")", null);
  }

  /**
   * Repeats WebView setup (bridge, settings, client, chrome client) before loading the start page
   * again with the loading overlay.
   */
  protected void reloadWebView() {
    initWebView();
    setupChromeClient();
    loadInitialUrl();
  }

  /**
   * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; once the
   * activity is collected they are dropped.
   */
  private static final class ActivityHandler extends Handler {
    private final WeakReference<MainActivity> activityRef;

    private ActivityHandler(MainActivity activity) {
      activityRef = new WeakReference<MainActivity>(activity);
    }

    public void handleMessage(Message msg) {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleInternalMessage(msg);
      }
    }
  }
}
