package com.zalnevan.driver;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034207;

    public static int page_bg = 2131034861;

  }

  public static final class drawable {
    private drawable() {}

    public static int bg_box = 2131165305;

    public static int bg_box_driver = 2131165306;

    public static int bg_btn_danger_outline = 2131165307;

    public static int bg_btn_dark = 2131165308;

    public static int bg_btn_white = 2131165309;

    public static int bg_dispatch = 2131165310;

    public static int bg_dispatch_cafe = 2131165311;

    public static int bg_field = 2131165312;

    public static int bg_grid_cell = 2131165313;

    public static int bg_grid_cell_noted = 2131165314;

    public static int bg_grid_header = 2131165315;

    public static int bg_grid_rownum = 2131165316;

    public static int bg_toggle_off = 2131165317;

    public static int bg_toggle_on = 2131165318;

    public static int bg_update = 2131165319;

    public static int bg_warn = 2131165320;

    public static int ic_arrow_drop = 2131165335;

    public static int ic_launcher_foreground = 2131165345;

  }

  public static final class id {
    private id() {}

    public static int adminBox = 2131230788;

    public static int alarmText = 2131230789;

    public static int alarmTitle = 2131230790;

    public static int dayNote = 2131230843;

    public static int destNoButton = 2131230854;

    public static int destYesButton = 2131230855;

    public static int dispatchCafe = 2131230863;

    public static int dispatchToday = 2131230864;

    public static int dispatchTomorrow = 2131230865;

    public static int driverBox = 2131230872;

    public static int landingTitle = 2131230933;

    public static int lead10Button = 2131230935;

    public static int lead3Button = 2131230936;

    public static int lead5Button = 2131230937;

    public static int lookupCard = 2131230946;

    public static int lookupDayTypeSpinner = 2131230947;

    public static int lookupEmpty = 2131230948;

    public static int lookupLegend = 2131230949;

    public static int lookupNote = 2131230950;

    public static int lookupRouteSpinner = 2131230951;

    public static int lookupTable = 2131230952;

    public static int lookupTableFrozen = 2131230953;

    public static int lookupTableRow = 2131230954;

    public static int lookupTableScroll = 2131230955;

    public static int noticeBox = 2131231026;

    public static int noticeText = 2131231027;

    public static int odoBanner = 2131231031;

    public static int odoCar = 2131231032;

    public static int odoKm = 2131231033;

    public static int odoMsg = 2131231034;

    public static int odoRoute = 2131231035;

    public static int odoSave = 2131231036;

    public static int odoSkip = 2131231037;

    public static int odoSpare = 2131231038;

    public static int odoSub = 2131231039;

    public static int odoTitle = 2131231040;

    public static int permBanner = 2131231070;

    public static int reminderText = 2131231080;

    public static int routeSpinner = 2131231088;

    public static int runSpinner = 2131231090;

    public static int selectedLabel = 2131231113;

    public static int setupCard = 2131231115;

    public static int startButton = 2131231139;

    public static int statusText = 2131231145;

    public static int stopButton = 2131231147;

    public static int stopTodayButton = 2131231148;

    public static int todayInfo = 2131231186;

    public static int tripsCard = 2131231199;

    public static int tripsList = 2131231200;

    public static int updateBanner = 2131231205;

  }

  public static final class layout {
    private layout() {}

    public static int activity_alarm = 2131427356;

    public static int activity_landing = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_odometer = 2131427359;

    public static int spinner_dropdown_item = 2131427438;

    public static int spinner_item = 2131427439;

    public static int view_dispatch_row = 2131427441;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

  }

  public static final class style {
    private style() {}

    public static int Theme_ZalneVanDriver = 2131755553;

    public static int Theme_ZalneVanDriver_Alarm = 2131755554;

  }
}
