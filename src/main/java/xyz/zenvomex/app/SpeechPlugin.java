package xyz.zenvomex.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Native speech recognition through the platform SpeechRecognizer.
 *
 * Results are reported as events:
 *
 *   partial  { text }            interim result
 *   final    { text }            one finished utterance
 *   level    { level }           microphone level, 0..1
 *   error    { error, heard }    a failure, and whether anything was heard
 *   end      {}                  the session is over
 *
 * While a session is active, the recognizer is restarted after each utterance.
 */
@CapacitorPlugin(
  name = "Speech",
  permissions = {
    @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
  }
)
public class SpeechPlugin extends Plugin {

  // The recognizer is only ever created and used on the main looper.
  private final Handler main = new Handler(Looper.getMainLooper());

  private SpeechRecognizer recognizer;
  // True between start and stop; keeps the recognizer restarting after each
  // utterance.
  private boolean active;
  // Whether this session produced any words; sent along with errors.
  private boolean heard;
  // Language tag for the session, or null to use the device's locale.
  private String lang;
  // Mic level ticks come at audio rate. Throttle before crossing the bridge.
  private long lastLevelAt;

  private static final long LEVEL_EVERY_MS = 60;

  @PluginMethod
  public void available(PluginCall call) {
    main.post(() -> {
      JSObject res = new JSObject();
      res.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
      call.resolve(res);
    });
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Without the microphone grant, the call is held and resumed in micPermission() once the user
    // answers.
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", call, "micPermission");
      return;
    }
    begin(call);
  }

  @PermissionCallback
  private void micPermission(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      begin(call);
    } else {
      // not-allowed is the same name that errorName() gives ERROR_INSUFFICIENT_PERMISSIONS, so the
      // web side sees one code for both cases.
      call.reject("Microphone permission denied", "not-allowed");
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    main.post(() -> {
      // With a recognizer running, it finishes its utterance and the listener
      // sends `end`; without one, `end` is sent here.
      active = false;
      if (recognizer != null) recognizer.stopListening();
      else notifyListeners("end", new JSObject());
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    main.post(this::release);
  }

  private void begin(PluginCall call) {
    main.post(() -> {
      if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
        call.reject("Speech recognition isn't available on this phone", "unavailable");
        return;
      }
      // Restarting must never strand the old instance and its listener.
      release();

      String tag = call.getString("lang");
      // An empty lang is treated like a missing one, so the device locale is used.
      lang = (tag == null || tag.isEmpty()) ? null : tag;
      active = true;
      // heard is reset per session, not per utterance, so an error reports whether any earlier
      // utterance in the session produced words.
      heard = false;

      recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
      recognizer.setRecognitionListener(listener);
      listen();

      call.resolve();
    });
  }

  private void listen() {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(
      RecognizerIntent.EXTRA_LANGUAGE_MODEL,
      RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
    );
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Only the top hypothesis is requested; best() reads just the first entry anyway.
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
    if (lang != null) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    intent.putExtra(
      RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
      2500L
    );
    intent.putExtra(
      RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
      2500L
    );

    recognizer.startListening(intent);
  }

  // Starts the next utterance while the session is still active; otherwise
  // releases the recognizer and sends `end`.
  private void sessionEnded() {
    if (active && recognizer != null) {
      listen();
    } else {
      release();
      notifyListeners("end", new JSObject());
    }
  }

  private void release() {
    // Clearing active here means a pending delayed retry finds active false and does nothing.
    active = false;
    if (recognizer == null) return;
    // Unhook the listener before destroying the recognizer.
    recognizer.setRecognitionListener(null);
    recognizer.destroy();
    recognizer = null;
  }

  private final RecognitionListener listener = new RecognitionListener() {
    @Override
    public void onPartialResults(Bundle results) {
      String text = best(results);
      if (text.isEmpty()) return;
      heard = true;
      JSObject d = new JSObject();
      d.put("text", text);
      notifyListeners("partial", d);
    }

    @Override
    public void onResults(Bundle results) {
      String text = best(results);
      if (!text.isEmpty()) {
        heard = true;
        JSObject d = new JSObject();
        d.put("text", text);
        notifyListeners("final", d);
      }
      // sessionEnded() runs even when the result is empty, so an utterance with no words still
      // restarts listening while the session is active.
      sessionEnded();
    }

    @Override
    public void onError(int error) {
      // Silence and no match end the utterance rather than failing the session.
      if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
          || error == SpeechRecognizer.ERROR_NO_MATCH) {
        sessionEnded();
        return;
      }
      // Client and busy errors: while the session is active, retry a little
      // later; otherwise just end the session.
      if (error == SpeechRecognizer.ERROR_CLIENT
          || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
        if (active) {
          // active and recognizer are checked again because stop() or release() may run during the
          // 300 ms wait. There is no retry limit: a persistent busy or client error retries every
          // 300 ms until the session stops.
          main.postDelayed(() -> {
            if (active && recognizer != null) listen();
          }, 300);
          return;
        }
        sessionEnded();
        return;
      }
      // Everything else is a failure: report it, then end the session.
      JSObject d = new JSObject();
      d.put("error", errorName(error));
      d.put("heard", heard);
      notifyListeners("error", d);
      // release() clears active, so a failure ends the session even if stop() was never called.
      // The end event always follows the error event.
      release();
      notifyListeners("end", new JSObject());
    }

    @Override
    public void onRmsChanged(float rmsdB) {
      long now = SystemClock.uptimeMillis();
      // Level ticks closer than 60 ms to the last one sent are dropped, so at most about 16 per
      // second cross the bridge.
      if (now - lastLevelAt < LEVEL_EVERY_MS) return;
      lastLevelAt = now;
      // Map RMS dB from -2..10 onto 0..1 and clamp.
      double level = Math.max(0, Math.min(1, (rmsdB + 2) / 12));
      JSObject d = new JSObject();
      d.put("level", level);
      notifyListeners("level", d);
    }

    @Override
    public void onBeginningOfSpeech() {}

    @Override
    public void onEndOfSpeech() {}

    @Override
    public void onBufferReceived(byte[] buffer) {}

    @Override
    public void onEvent(int eventType, Bundle params) {}

    @Override
    public void onReadyForSpeech(Bundle params) {}
  };

  private static String best(Bundle results) {
    ArrayList<String> list =
      results == null
        ? null
        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // A null bundle, a missing list, an empty list and a null first entry all yield "", which
    // callers treat as nothing heard.
    if (list == null || list.isEmpty() || list.get(0) == null) return "";
    return list.get(0);
  }

  // Maps SpeechRecognizer error codes to the names sent to the web side.
  private static String errorName(int error) {
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO:
        return "audio-capture";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        return "not-allowed";
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_SERVER:
      case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
      case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
        return "network";
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
      case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
        return "language";
      default:
        // Codes not listed above are reported as "unavailable".
        return "unavailable";
    }
  }
}
