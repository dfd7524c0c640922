/*
 * Static helpers that create and configure notification channels. They provide a high-importance
 * channel for incoming calls, chat messages and general news, a low-importance one for calls in
 * progress, and description, light
 * and lock-screen settings for a channel passed in. The channel ids are fixed strings, so Android
 * keeps each channel's user settings under the same id across launches.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

/** Pembantu statis untuk channel notifikasi dan pola getaran. */
public abstract class NotificationChannels {

  public static void setGeneralChannelDescription(NotificationChannel channel) {
    channel.setDescription("Iklan disetujui, favorit, pengingat, dan info akun");
  }

  public static NotificationChannel createCallChannel() {
    return new NotificationChannel("panggilan_v1", "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
  }

  public static void enableChannelLights(NotificationChannel channel) {
    channel.enableLights(true);
  }

  public static void applyLightColor(NotificationChannel channel) {
    channel.setLightColor(0xFF123C32);
  }

  public static void applyLockscreenVisibility(NotificationChannel channel) {
    // VISIBILITY_PRIVATE lets the notification appear on the lock screen with its content hidden.
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
  }

  public static void setCallChannelDescription(NotificationChannel channel) {
    channel.setDescription("Panggilan suara dari pengguna Lintasa");
  }

  public static NotificationChannel createMessageChannel() {
    return new NotificationChannel("pesan_v1", "Pesan", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createGeneralChannel() {
    return new NotificationChannel("notif_v1", "Pemberitahuan", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createOngoingCallChannel() {
    return new NotificationChannel("panggilan_aktif_v1", "Panggilan berlangsung", NotificationManager.IMPORTANCE_LOW);
  }

  public static VibrationEffect createVibrationPattern(long[] pattern) {
    // Repeat index 0 loops the whole waveform from its first entry until the vibration is
    // cancelled.
    return VibrationEffect.createWaveform(pattern, 0);
  }
}
