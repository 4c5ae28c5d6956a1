package com.ixvetor.myteam2k25;

import hooks.StringDecoder;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_any;
    public static int ic_launcher_any_round;
    public static int ic_launcher_background;
    public static int ic_launcher_foreground;
    public static int ic_launcher_foreground_round;

    private drawable() {}

    static {
      StringDecoder.initClass(drawable.class, 102);
    }
  }

  public static final class id {
    public static int approveCellular;

    public static int buttonRow;

    public static int button_back;

    public static int button_cancel;

    public static int cancelButton;

    public static int downloaderDashboard;

    public static int hidden_input;

    public static int main_layout;

    public static int pauseButton;

    public static int progressAsFraction;

    public static int progressAsPercentage;

    public static int progressAverageSpeed;

    public static int progressBar;

    public static int progressTimeRemaining;

    public static int relativeLayout;

    public static int resumeOverCellular;

    public static int statusText;

    public static int textPausedParagraph1;

    public static int textPausedParagraph2;

    public static int webview;

    public static int wifiSettingsButton;

    private id() {}

    static {
      StringDecoder.initClass(id.class, 27);
    }
  }

  public static final class layout {
    public static int billing_layout;
    public static int default_layout;
    public static int download;
    public static int input;
    public static int signin_layout;
    public static int web_layout;

    private layout() {}

    static {
      StringDecoder.initClass(layout.class, 47);
    }
  }

  public static final class mipmap {
    public static int ic_launcher;
    public static int ic_launcher_round;

    private mipmap() {}

    static {
      StringDecoder.initClass(mipmap.class, 108);
    }
  }

  public static final class string {
    public static int app_id;

    public static int app_name;

    public static int bt_not_enabled_leaving;

    public static int button_back;

    public static int button_cancel;

    public static int default_notification_channel_id;

    public static int default_notification_channel_name;

    public static int package_name;

    public static int text_button_cancel;

    public static int text_button_cancel_verify;

    public static int text_button_pause;

    public static int text_button_resume;

    public static int text_button_resume_cellular;

    public static int text_button_wifi_settings;

    public static int text_dialog_cancel;

    public static int text_dialog_confirm;

    public static int text_dialog_ok;

    public static int text_nomatch_data;

    public static int text_paused_cellular;

    public static int text_paused_cellular_2;

    public static int text_prompt_retry_download;

    public static int text_prompt_start_download;

    public static int text_title_download;

    public static int text_validation_complete;

    public static int text_validation_failed;

    public static int text_verifying_download;

    private string() {}

    static {
      StringDecoder.initClass(string.class, 10);
    }
  }

  public static final class style {
    public static int Theme_GameFullScreen;
    public static int ThemedDialog;

    private style() {}

    static {
      StringDecoder.initClass(style.class, 38);
    }
  }

  public static final class xml {
    public static int mobileprotect;

    private xml() {}

    static {
      StringDecoder.initClass(xml.class, 93);
    }
  }
}
