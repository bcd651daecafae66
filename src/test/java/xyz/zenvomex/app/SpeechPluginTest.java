/*
 * Drives the Speech plug-in with Robolectric's ShadowSpeechRecognizer. The activity's controller
 * is kept so one test can destroy it. listen() adds listeners whose resolves all append "event
 * data" to one list in arrival order. installRecognitionService() makes recognition available.
 * startGranted() grants RECORD_AUDIO before start, so no prompt appears, and returns the shadow of
 * the recognizer the plug-in created.
 */
package xyz.zenvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zenvomex.app.Web.call;
import static xyz.zenvomex.app.Web.options;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Job 8: speech recognition, its microphone permission and its events. */
@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {

  /**
   * Kept so the last test can take the activity down through pause, stop and destroy.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity app;
  private final List<String> events = new ArrayList<>();

  @Before
  public void start() {
    // setup() runs create, start and resume, so the bridge exists before any call.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
  }

  /** Listens to one event, keeping each as "event data". */
  void listen(String event) {
    // The PluginCall is built by hand, with no looper idle, because a listener call stays open and
    // resolves once per event.
    app.getBridge().callPluginMethod("Speech", "addListener",
        new PluginCall(options("eventName", event), new PluginCall.Callback() {
          @Override
          public void resolved(JSObject data) {
            events.add(event + " " + data);
          }

          @Override
          public void rejected(String message, String code) {
            // A refused listener throws, which fails the test at once.
            throw new AssertionError(message);
          }
        }));
  }

  void installRecognitionService() {
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "speech.service";
    service.serviceInfo.name = "speech.service.Recognizer";
    // The package manager now resolves the recognition service intent, and that lookup is what
    // availability follows.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
  }

  static Bundle heard(String text) {
    Bundle results = new Bundle();
    // One candidate under RESULTS_RECOGNITION, the key results are read from.
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return results;
  }

  ShadowSpeechRecognizer startGranted(String lang) {
    // Granting first means start should resolve without a permission request.
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    call(app, "Speech", "start", options("lang", lang)).value();
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test
  public void availabilityFollowsThePlatform() throws Exception {
    // With no recognition service installed, available is false.
    assertFalse(call(app, "Speech", "available", options()).value().getBoolean("available"));
    installRecognitionService();
    assertTrue(call(app, "Speech", "available", options()).value().getBoolean("available"));
  }

  @Test
  public void startAsksForTheMicrophoneAndGoesOnOnceGranted() {
    installRecognitionService();
    // Without RECORD_AUDIO, start asks for it and stays pending.
    Web.Answer start = call(app, "Speech", "start", options("lang", "de-DE"));
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    assertTrue(start.resolved.isEmpty());

    // The grant is set on the application as well as reported in the result, matching what the
    // platform holds after a prompt.
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Idling lets the work queued by the permission result run before start is read.
    Web.idle();
    start.value();
    Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
    // The lang option is passed to the recognizer as EXTRA_LANGUAGE.
    assertEquals("de-DE", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
  }

  @Test
  public void aRefusedMicrophoneRejectsNotAllowed() {
    installRecognitionService();
    Web.Answer start = call(app, "Speech", "start", options());
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    Web.idle();
    // A denied microphone rejects with the code "not-allowed".
    assertEquals("not-allowed", start.code);
  }

  @Test
  public void resultsArriveAsEventsAndTheRecognizerListensAgainUntilStop() {
    for (String event : new String[] {"partial", "final", "level", "end"}) listen(event);
    installRecognitionService();
    ShadowSpeechRecognizer recognizer = startGranted("");
    // An empty lang adds no language extra.
    assertFalse(recognizer.getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_LANGUAGE));

    recognizer.triggerOnPartialResults(heard("hel"));
    // RMS 4 reaches the web side as level 0.5.
    recognizer.triggerOnRmsChanged(4);
    recognizer.triggerOnRmsChanged(8); // too soon after the last level: dropped
    // After 100 ms the next level is no longer too soon; RMS 40 arrives as level 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    recognizer.triggerOnRmsChanged(40);
    Intent first = recognizer.getLastRecognizerIntent();
    // A final result sends "final" and starts listening again with a new intent.
    recognizer.triggerOnResults(heard("hello"));
    assertNotSame("listening again", first, recognizer.getLastRecognizerIntent());
    // While listening goes on, a no-match error sends no event and keeps the recognizer alive.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertFalse(recognizer.isDestroyed());

    call(app, "Speech", "stop", options()).value();
    // After stop, the closing empty result adds no "final". The run ends with a single "end {}"
    // and the recognizer destroyed.
    recognizer.triggerOnResults(heard(""));
    assertEquals(List.of("partial {\"text\":\"hel\"}", "level {\"level\":0.5}", "level {\"level\":1}",
        "final {\"text\":\"hello\"}", "end {}"), events);
    assertTrue(recognizer.isDestroyed());
  }

  @Test
  public void failuresReportWhetherAnythingWasHeardThenEnd() throws Exception {
    listen("error");
    listen("end");
    installRecognitionService();
    ShadowSpeechRecognizer recognizer = startGranted("en");
    Intent first = recognizer.getLastRecognizerIntent();
    // A busy recognizer is retried within 300 ms and nothing is reported.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertNotSame("retried", first, recognizer.getLastRecognizerIntent());
    assertTrue(events.isEmpty());

    // No "partial" listener is added here, so the partial result only marks that something was
    // heard.
    recognizer.triggerOnPartialResults(heard("a"));
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    // A network error is final: one error event carrying its name and whether anything was heard,
    // then end.
    assertEquals(List.of("error " + new JSONObject().put("error", "network").put("heard", true), "end {}"), events);
    assertTrue(recognizer.isDestroyed());
  }

  @Test
  public void destroyingTheActivityReleasesTheRecognizer() {
    installRecognitionService();
    ShadowSpeechRecognizer recognizer = startGranted("en");
    // Taking the activity down to destroy must release a recognizer that is still listening.
    controller.pause().stop().destroy();
    Web.idle();
    assertTrue(recognizer.isDestroyed());
  }
}
