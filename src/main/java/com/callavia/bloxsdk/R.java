package com.callavia.bloxsdk;

public final class R {
  private R() {}

  public static final class id {
    public static int tv_progress_dialog_message = 2131363004;

    private id() {}
  }

  public static final class layout {
    public static int progress_dialog_layout = 2131558726;

    private layout() {}
  }

  public static final class string {
    public static int no_rules_match = 2131886544;

    public static int please_wait = 2131886612;

    public static int rules_error = 2131886654;

    public static int rules_not_loaded = 2131886655;

    public static int rules_received = 2131886656;

    private string() {}
  }
}
