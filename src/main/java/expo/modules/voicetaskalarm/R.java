package expo.modules.voicetaskalarm;

/** R references for the Voice Task Alarm module. */
public final class R {
  private R() {}

  /** Layout resources. */
  public static final class layout {
    private layout() {}

    public static int activity_alarm = 2131492892;
  }

  /** Drawable resources. */
  public static final class drawable {
    private drawable() {}

    public static int alarm_ring = 2131230801;
    public static int alarm_btn_primary = 2131230799;
    public static int alarm_btn_secondary = 2131230800;
  }

  /** Raw resources. */
  public static final class raw {
    private raw() {}

    public static int alarm_tone = 2131623936;
  }

  /** View IDs. */
  public static final class id {
    private id() {}

    public static int alarmKicker = 2131296331;
    public static int alarmSnooze = 2131296332;
    public static int alarmDismiss = 2131296330;
    public static int alarmTime = 2131296333;
    public static int alarmTitle = 2131296334;
  }
}
