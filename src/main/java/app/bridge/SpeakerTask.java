/*
 * Switches the audio route between speakerphone and earpiece, and keeps the activity's call wake
 * lock in step with that route.
 */
package app.bridge;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.evviria.app.MainActivity;

/** Mengalihkan audio ke speaker/earpiece atas permintaan JsBridge. */
public final class SpeakerTask implements Runnable {
  public final JsBridge bridge;
  public final boolean speakerOn;

  public SpeakerTask(JsBridge bridge, boolean speakerOn) { this.bridge = bridge; this.speakerOn = speakerOn; }

  @Override
  public void run() {
        final MainActivity a = bridge.activity;
        // Rute audio berubah → lepas atau ambil lagi wake lock panggilan.
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(speakerOn);
        // The lock is released only if it is held, because releasing an unheld wake lock throws.
        // The earpiece branch takes the lock again only while a call is active.
        if (speakerOn) {
          PowerManager.WakeLock wakeLock = a.callWakeLock;
          if (wakeLock != null && wakeLock.isHeld()) a.callWakeLock.release();
        } else if (a.inCall) {
          a.acquireCallWakeLock();
        }
  }

}
