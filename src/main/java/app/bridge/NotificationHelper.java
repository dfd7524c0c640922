/*
 * Builds and posts the app's notifications and supplies small drawing, font and color helpers for
 * its screens. Notification builders call createChannels first, fill a NotificationCompat.Builder
 * and return or post what it builds. Chat notifications read their
 * message history from the "notif_history" preferences, where appendHistory writes it, and post it
 * through notifySafely under a fixed id per chat. Avatars come from circleCrop when a bitmap is
 * given and from createAvatar otherwise. The four font fields are shared static state that
 * ensureFonts fills once, on first use, before applyFontWeight picks one of them.
 */
package app.bridge;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.evviria.app.CallActionReceiver;
import com.evviria.app.CallService;
import com.evviria.app.IncomingCallActivity;
import com.evviria.app.MainActivity;
import com.evviria.app.R;
import com.evviria.app.ReplyReceiver;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NotificationHelper {
  private static final int TEXT_SEMI_BOLD = 600;
  private static final int TEXT_BOLD = 700;
  private static final int TEXT_EXTRA_BOLD = 800;
  public static Typeface fontRegular;
  public static Typeface fontSemiBold;
  public static Typeface fontBold;
  public static Typeface fontExtraBold;
  public static final long[] VIBRATE = new long[] {0L, 180L, 120L, 180L};
  public static final int[] avatarColors = new int[] {
          -15582158, -13668514, -7705285, -10794102, -14721141, -6534596, -12616390
  };

  public static void createChannels(Context context) {
    // Channels exist only from Android O on, so older versions return without creating anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    NotificationChannel panggilanChannel = NotificationChannels.createCallChannel();
    NotificationChannels.setCallChannelDescription(panggilanChannel);
    panggilanChannel.setSound(rawUri(context, R.raw.nada_notif), attrs);
    panggilanChannel.enableVibration(true);
    panggilanChannel.setVibrationPattern(VIBRATE);
    NotificationChannels.enableChannelLights(panggilanChannel);
    NotificationChannels.applyLightColor(panggilanChannel);
    NotificationChannels.applyLockscreenVisibility(panggilanChannel);

    NotificationChannel pesanChannel = NotificationChannels.createMessageChannel();
    pesanChannel.setDescription("Pesan baru dari obrolan");
    pesanChannel.setSound(rawUri(context, R.raw.nada_pesan), attrs);
    pesanChannel.enableVibration(true);
    pesanChannel.setVibrationPattern(VIBRATE);
    NotificationChannels.enableChannelLights(pesanChannel);
    NotificationChannels.applyLightColor(pesanChannel);
    NotificationChannels.applyLockscreenVisibility(pesanChannel);

    NotificationChannel aktifChannel = NotificationChannels.createOngoingCallChannel();
    aktifChannel.setDescription("Panggilan suara yang sedang berlangsung");
    aktifChannel.setShowBadge(false);
    aktifChannel.setSound(null, null);
    aktifChannel.enableVibration(false);

    NotificationChannel updateChannel = NotificationChannels.createGeneralChannel();
    NotificationChannels.setGeneralChannelDescription(updateChannel);
    updateChannel.setShowBadge(false);

    // The four channels are registered on every call because each builder calls this first.
    // Re-creating an existing channel id keeps the settings the user changed, so repeated calls
    // leave user choices in place.
    manager.createNotificationChannel(panggilanChannel);
    manager.createNotificationChannel(pesanChannel);
    manager.createNotificationChannel(aktifChannel);
    manager.createNotificationChannel(updateChannel);
  }

  public static Notification buildIncomingCallNotification(
          Context context,
          String callId,
          String name,
          String url,
          Bitmap avatar
  ) {
    createChannels(context);

    Intent fullScreenIntent = new Intent(context, IncomingCallActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("call", callId)
            .putExtra("caller", name)
            .putExtra("url", url);

    // FLAG_UPDATE_CURRENT makes a later call with the same request code and an equal intent
    // replace the extras. A new incoming call therefore rewrites call, caller and url on the
    // pending screen intent.
    PendingIntent fullScreen = PendingIntent.getActivity(
            context,
            4401,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // The answer action opens MainActivity with the URL carrying angkat=1, for example
    // "/pesan?angkat=1" when url is null.
    PendingIntent answer = createAnswerIntent(4402, context, appendAnswerFlag(url));

    Intent decline = new Intent(context, CallActionReceiver.class)
            .setAction("com.evviria.app.CALL_DECLINE")
            .putExtra("call", callId);

    PendingIntent declinePi = PendingIntent.getBroadcast(
            context,
            4403,
            decline,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // A given bitmap is cropped to a circle; without one, a generated avatar with the caller's
    // initial is used.
    IconCompat avatarIcon = IconCompat.createWithBitmap(avatar != null ? circleCrop(avatar) : createAvatar(name));

    Person caller = new Person.Builder()
            .setName(name)
            .setIcon(avatarIcon)
            .setImportant(true)
            .build();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "panggilan_v1");
    builder.setSmallIcon(R.drawable.ic_stat_evviria);
    builder.setColor(0xFF123C32);
    builder.setContentTitle(name);
    builder.setContentText("Panggilan suara Obrolio");
    builder.setCategory("call");
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    // ongoing, not auto-cancelled
    builder.setOngoing(true);
    builder.setAutoCancel(false);
    builder.setTimeoutAfter(35000L);
    // full-screen intent with high-priority flag
    builder.setFullScreenIntent(fullScreen, true);
    // Tapping the notification body opens the same full-screen call activity as the full-screen
    // intent.
    builder.setContentIntent(fullScreen);
    // Both intents are checked here, so a missing one fails with a clear message before CallStyle
    // receives it.
    Objects.requireNonNull(declinePi, "declineIntent is required");
    Objects.requireNonNull(answer, "answerIntent is required");
    builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, answer));
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    return builder.build();
  }

  public static Notification buildCallNotification(
          CallService service,
          String name,
          long startedAt
  ) {
    createChannels(service);

    PendingIntent hangUp = PendingIntent.getBroadcast(
            service,
            4402,
            new Intent(service, CallActionReceiver.class)
                    .setAction("com.evviria.app.CALL_HANGUP"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    PendingIntent open = PendingIntent.getActivity(
            service,
            4403,
            new Intent(service, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // A null or empty name shows as "Panggilan" for the person, while the content title still
    // takes name as given.
    String title = name == null || name.isEmpty() ? "Panggilan" : name;

    IconCompat avatarIcon = IconCompat.createWithBitmap(createAvatar(name));

    Person caller = new Person.Builder()
            .setName(title)
            .setIcon(avatarIcon)
            .build();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "panggilan_aktif_v1");
    builder.setSmallIcon(R.drawable.ic_stat_evviria);
    builder.setColor(0xFF123C32);
    builder.setContentTitle(name);
    builder.setContentText("Panggilan suara berlangsung");
    builder.setCategory("call");
    // ongoing
    builder.setOngoing(true);
    builder.setUsesChronometer(true);
    // The notification's timestamp is set to the moment the call started, passed in as startedAt.
    builder.setWhen(startedAt);
    builder.setContentIntent(open);
    Objects.requireNonNull(hangUp, "hangUpIntent is required");
    // Only a hang-up intent is given here, unlike the incoming-call case with its answer and
    // decline intents.
    builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangUp));
    return builder.build();
  }

  public static Bitmap circleCrop(Bitmap src) {
    // Takes the shorter side so the result is square. For example, a 200×120 source gives a
    // 120×120 output.
    int size = Math.min(src.getWidth(), src.getHeight());

    Bitmap output = Bitmap.createBitmap(
            size,
            size,
            Bitmap.Config.ARGB_8888
    );

    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // The opaque circle drawn first acts as a mask for the SRC_IN draw that follows.
    canvas.drawCircle(
            size / 2f,
            size / 2f,
            size / 2f,
            paint
    );

    // draw the centered square of the source only inside the circle
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    // Centers the crop on the longer side. For 200×120, left = (200−120)/2 = 40 and top = 0, so
    // source columns 40 to 160 are used.
    int left = (src.getWidth() - size) / 2;
    int top = (src.getHeight() - size) / 2;
    canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);

    return output;
  }

  /**
   * chatId must be non-null, because it is concatenated into preference keys and the notification
   * key.
   */
  public static void showChatNotification(
          Context context,
          String chatId,
          String convId,
          String url,
          Bitmap avatar,
          boolean silent
  ) {
    SharedPreferences prefs = context.getSharedPreferences("notif_meta", Context.MODE_PRIVATE);

    // The conversation id and url are stored only when convId is non-null; otherwise earlier
    // stored values stay as they were.
    if (convId != null) {
      prefs.edit()
              .putString(chatId.concat(":conv"), convId)
              .putString(chatId.concat(":url"), url)
              .apply();
    }

    String key = "chat:".concat(chatId);
    // The id depends only on chatId, so each new message for a chat replaces that chat's previous
    // notification instead of adding one.
    int id = key.hashCode();

    Person selfUser = new Person.Builder().setName("Anda").build();

    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(selfUser);

    if (convId != null && !convId.isEmpty()) {
      style.setConversationTitle(convId);
      style.setGroupConversation(false);
    }

    JSONArray messages = loadHistory(context, chatId);
    IconCompat avatarIcon = null;

    for (int i = 0; i < messages.length(); i++) {
      JSONObject item = messages.optJSONObject(i);

      if (item == null) continue;

      boolean mine = item.optBoolean("mine");
      Person sender = null;

      // Only messages from other people get a sender; own messages keep a null sender and so count
      // as the user "Anda".
      if (!mine) {
        String name = item.optString("sender", "Obrolio");
        // avatarIcon ends up holding the icon of the last incoming message and stays null if every
        // message is the user's own.
        avatarIcon = IconCompat.createWithBitmap(avatar != null ? circleCrop(avatar) : createAvatar(name));

        sender = new Person.Builder()
                .setName(name)
                .setIcon(avatarIcon)
                .setKey(chatId + ":" + name)
                .build();
      }

      String text = item.optString("text");
      long at = item.optLong("at");

      style.addMessage(text, at, sender);

      // Caps the style at 25 messages by dropping the oldest. appendHistory stores at most six, so
      // this cap only matters for longer stored lists.
      if (style.getMessages().size() > 25) {
        style.getMessages().remove(0);
      }
    }

    PendingIntent open = createAnswerIntent(id, context, url);
    // The reply intent must be mutable from Android S on so that typed reply text can be filled
    // into it. It reuses id as its request code, so each chat gets its own reply intent.
    PendingIntent reply = PendingIntent.getBroadcast(
            context,
            id,
            new Intent(context, ReplyReceiver.class).putExtra("chat", chatId),
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                    | PendingIntent.FLAG_UPDATE_CURRENT
    );

    // The typed text arrives under "balasan", the key ReplyReceiver reads.
    RemoteInput replyInput = new RemoteInput.Builder("balasan").setLabel("Balas").build();

    NotificationCompat.Action replyAction =
            new NotificationCompat.Action.Builder((IconCompat) null, "Balas", reply)
                    .addRemoteInput(replyInput)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .setAllowGeneratedReplies(true)
                    .build();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pesan_v1");
    builder.setSmallIcon(R.drawable.ic_stat_evviria);
    builder.setColor(0xFF123C32);
    builder.setStyle(style);
    builder.setCategory("msg");
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    // auto-cancel; alert only once when silent
    builder.setAutoCancel(true);
    builder.setOnlyAlertOnce(silent);
    // When silent, both sound and vibration are cleared, so only the visual update remains.
    builder.setSound(silent ? null : rawUri(context, R.raw.nada_pesan));
    builder.setVibrate(silent ? null : VIBRATE);
    builder.setGroup("evviria.chat");
    builder.setContentIntent(open);
    builder.addAction(replyAction);
    builder.addAction(0, "Buka chat", open);

    // A second notification with generic text and no sender or message content is the public
    // version.
    NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, "pesan_v1");
    publicBuilder.setSmallIcon(R.drawable.ic_stat_evviria);
    publicBuilder.setColor(0xFF123C32);
    publicBuilder.setContentTitle("Obrolio");
    publicBuilder.setContentText("Ada pesan baru");
    builder.setPublicVersion(publicBuilder.build());

    // The large icon is set only when at least one incoming message exists and a bitmap was given.
    if (avatarIcon != null && avatar != null) {
      builder.setLargeIcon(circleCrop(avatar));
    }

    notifySafely(context, id, builder.build());
  }

  public static String appendAnswerFlag(String url) {
    // A null or empty url falls back to "/pesan". A url that already has a query gets "&", for
    // example "/chat?id=5" becomes "/chat?id=5&angkat=1".
    if (url == null || url.isEmpty()) url = "/pesan";
    return url + (url.contains("?") ? "&" : "?") + "angkat=1";
  }

  public static void notifySafely(Context context, int id, Notification notification) {
    try {
      // NotificationManagerCompat also serves notifications that ask for the side channel.
      NotificationManagerCompat.from(context).notify(null, id, notification);
    } catch (SecurityException ignored) {
    }
  }

  public static PendingIntent createAnswerIntent(int id, Context context, String url) {
    Intent intent = new Intent(context, MainActivity.class);

    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the new
    // URL to it instead of stacking a second copy.
    intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
    );

    // A null url becomes "/", so the extra is always present.
    intent.putExtra(
            "com.evviria.app.URL",
            url == null ? "/" : url
    );

    // The caller's id doubles as the request code, so each chat or call keeps its own intent. With
    // FLAG_UPDATE_CURRENT, reusing an id only refreshes the URL extra.
    return PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  public static void appendHistory(
          Context context,
          String chatId,
          String sender,
          String text,
          boolean mine
  ) {
    JSONArray previous = loadHistory(context, chatId);
    JSONArray next = new JSONArray();
    // Keeps the last five stored entries and then appends the new one, so history holds at most
    // six. For example, with 8 entries keep = 3, indices 3 to 7 are copied and the new message
    // becomes the sixth.
    int keep = Math.max(0, previous.length() - 5);

    for (int i = keep; i < previous.length(); i++) {
      next.put(previous.opt(i));
    }

    try {
      next.put(new JSONObject()
              .put("sender", sender)
              .put("text", text)
              .put("mine", mine)
              .put("at", System.currentTimeMillis()));
    } catch (Exception ignored) {
    }

    // apply() writes in the background. A loadHistory call right after still sees the new value,
    // because the in-memory preferences are updated at once.
    context.getSharedPreferences("notif_history", Context.MODE_PRIVATE)
            .edit()
            .putString(chatId, next.toString())
            .apply();
  }

  public static int dp(Context context, float value) {
    // Rounds to the nearest pixel. For example, 1.6dp at density 2.75 is 4.4, which gives 4px.
    return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
  }

  public static StateListDrawable fieldBackground(Context context, int focusColor) {
    float radius = dp(context, 16.0F);
    StateListDrawable drawable = new StateListDrawable();

    int[] focusedState = {android.R.attr.state_focused};
    int focusedStroke = dp(context, 1.6F);
    GradientDrawable focused = roundedRect(Color.WHITE, radius);
    focused.setStroke(focusedStroke, focusColor);
    // A StateListDrawable uses the first state that matches, so the focused state has to come
    // before the empty default set, which matches every state.
    drawable.addState(focusedState, focused);

    int[] defaultState = new int[0];
    int defaultStroke = dp(context, 1.0F);
    GradientDrawable normal = roundedRect(Color.WHITE, radius);
    normal.setStroke(defaultStroke, 0xFFE4DDCD);
    drawable.addState(defaultState, normal);
    return drawable;
  }

  public static void applyFontWeight(TextView view, int weight) {
    ensureFonts(view.getContext());
    // Thresholds run from the heaviest down. For example, weight 650 gets the semi-bold face and
    // 599 gets the regular face.
    view.setTypeface(weight >= TEXT_EXTRA_BOLD ? fontExtraBold
            : weight >= TEXT_BOLD ? fontBold
            : weight >= TEXT_SEMI_BOLD ? fontSemiBold
            : fontRegular);
  }

  public static JSONArray loadHistory(Context context, String chatId) {
    try {
      return new JSONArray(
              context.getSharedPreferences("notif_history", Context.MODE_PRIVATE)
                      .getString(chatId, "[]")
      );
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  public static Bitmap createAvatar(String owner) {
    int size = 160;
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    // A null or blank name becomes "N", so the initial and the color always have a non-empty
    // string to work from.
    String trimmedOwner = owner == null || owner.trim().isEmpty() ? "N" : owner.trim();
    // The same trimmed name always hashes to the same color, so a person keeps one color across
    // notifications.
    background.setColor(avatarColors[Math.abs(trimmedOwner.hashCode()) % avatarColors.length]);
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, background);

    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    text.setColor(Color.WHITE);
    text.setTextSize(68);
    text.setFakeBoldText(true);
    text.setTextAlign(Paint.Align.CENTER);
    String initial = trimmedOwner.substring(0, 1).toUpperCase();
    Rect bounds = new Rect();
    text.getTextBounds(initial, 0, 1, bounds);
    // Puts the baseline half the glyph height below the center, which roughly centers the capital
    // letter vertically in the circle.
    canvas.drawText(initial, size / 2f, size / 2f + bounds.height() / 2f, text);
    return bitmap;
  }

  public static Typeface loadFont(int style, Context context, String fileName) {
    try {
      // createFromAsset throws when the file is missing or unreadable. The fallback is the system
      // sans-serif face in the requested style.
      return Typeface.createFromAsset(context.getAssets(), "fonts/".concat(fileName));
    } catch (RuntimeException e) {
      return Typeface.create(Typeface.SANS_SERIF, style);
    }
  }

  public static void ensureFonts(Context context) {
    // Only fontRegular is checked, because all four fields are set together on the first call.
    if (fontRegular != null) return;
    fontRegular = loadFont(Typeface.NORMAL, context, "pjs-400.ttf");
    fontSemiBold = loadFont(Typeface.BOLD, context, "pjs-600.ttf");
    fontBold = loadFont(Typeface.BOLD, context, "pjs-700.ttf");
    fontExtraBold = loadFont(Typeface.BOLD, context, "pjs-800.ttf");
  }

  public static int blendColors(int from, int to, float fraction) {
    // Linear mix per channel: fraction 0 gives from and 1 gives to. For example, red 0 to 200 at
    // 0.25 gives 50. Alpha is dropped, so the result is always opaque.
    int red = Math.round((Color.red(to) - Color.red(from)) * fraction + Color.red(from));
    int green = Math.round((Color.green(to) - Color.green(from)) * fraction + Color.green(from));
    int blue = Math.round((Color.blue(to) - Color.blue(from)) * fraction + Color.blue(from));
    return Color.rgb(red, green, blue);
  }

  public static Uri rawUri(Context context, int resId) {
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
  }

  public static RippleDrawable ripple(GradientDrawable content, int rippleColor, float radius) {
    // The white rounded rectangle serves as the ripple mask, so the ripple stays inside corners of
    // the same radius.
    return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, roundedRect(Color.WHITE, radius));
  }

  public static GradientDrawable roundedRect(int color, float radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    return drawable;
  }

  public static TextView createText(Activity activity, String text, float sizeSp, int color, int weight) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    view.setTextColor(color);
    applyFontWeight(view, weight);
    view.setIncludeFontPadding(false);
    // Font padding is turned off and line spacing is multiplied by 1.15, so text height follows
    // the font metrics instead of extra padding.
    view.setLineSpacing(0.0F, 1.15F);
    return view;
  }

  public static int withAlpha(int color, int alpha) {
    // Keeps the RGB channels and replaces the alpha with the given value, 0 to 255.
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }
}
