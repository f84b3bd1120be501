package net.zenmelor.stock;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground = 2131165298;
    public static int ic_launcher_monochrome = 2131165299;

    private drawable() {}
  }
  public static final class color {
    public static int ic_launcher_background = 2131034176;

    private color() {}
  }
  public static final class string {
    public static int app_name = 2131558430;

    private string() {}
  }
}
