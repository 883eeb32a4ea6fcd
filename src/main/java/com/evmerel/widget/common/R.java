package com.evmerel.widget.common;

public final class R {
  
  private R() { } 

  /**
   * Styleable attribute arrays and their indices.
   */
  public static final class styleable {
    private styleable() { }
    
    public static final int[] NestedScrollLayout = {
        attr.disallowintercept_enable,
        attr.touch_enable
    };
    public static final int NestedScrollLayout_disallowintercept_enable = 0;
    public static final int NestedScrollLayout_touch_enable = 1;

    public static final int[] NestedScrollRefreshLoadMoreLayout = {
        attr.default_to_loading_more_scrolling_duration,
        attr.default_to_refreshing_scrolling_duration,
        attr.drag_ratio,
        attr.is_reverse_order,
        attr.load_more_complete_delay_duration,
        attr.load_more_complete_to_default_scrolling_duration,
        attr.load_more_enabled,
        attr.load_more_final_drag_offset,
        attr.load_more_trigger_offset,
        attr.refresh_complete_delay_duration,
        attr.refresh_complete_to_default_scrolling_duration,
        attr.refresh_enabled,
        attr.refresh_final_drag_offset,
        attr.refresh_trigger_offset,
        attr.release_to_loading_more_scrolling_duration,
        attr.release_to_refreshing_scrolling_duration,
        0x7f020121,
        0x7f020122,
        0x7f020123,
        0x7f020124,
        0x7f020125,
        0x7f020126,
        0x7f020127,
        0x7f020128,
        0x7f020129,
        0x7f02012a,
        attr.swipe_style,
        attr.swiping_to_load_more_to_default_scrolling_duration,
        attr.swiping_to_refresh_to_default_scrolling_duration
    };
    public static final int NestedScrollRefreshLoadMoreLayout_default_to_loading_more_scrolling_duration = 0;
    public static final int NestedScrollRefreshLoadMoreLayout_default_to_refreshing_scrolling_duration = 1;
    public static final int NestedScrollRefreshLoadMoreLayout_drag_ratio = 2;
    public static final int NestedScrollRefreshLoadMoreLayout_is_reverse_order = 3;
    public static final int NestedScrollRefreshLoadMoreLayout_load_more_complete_delay_duration = 4;
    public static final int NestedScrollRefreshLoadMoreLayout_load_more_complete_to_default_scrolling_duration = 5;
    public static final int NestedScrollRefreshLoadMoreLayout_load_more_enabled = 6;
    public static final int NestedScrollRefreshLoadMoreLayout_load_more_final_drag_offset = 7;
    public static final int NestedScrollRefreshLoadMoreLayout_load_more_trigger_offset = 8;
    public static final int NestedScrollRefreshLoadMoreLayout_refresh_complete_delay_duration = 9;
    public static final int NestedScrollRefreshLoadMoreLayout_refresh_complete_to_default_scrolling_duration = 10;
    public static final int NestedScrollRefreshLoadMoreLayout_refresh_enabled = 11;
    public static final int NestedScrollRefreshLoadMoreLayout_refresh_final_drag_offset = 12;
    public static final int NestedScrollRefreshLoadMoreLayout_refresh_trigger_offset = 13;
    public static final int NestedScrollRefreshLoadMoreLayout_release_to_loading_more_scrolling_duration = 14;
    public static final int NestedScrollRefreshLoadMoreLayout_release_to_refreshing_scrolling_duration = 15;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_disallow_intercept_enable = 16;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_load_more_enabled = 17;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_load_more_footer_index = 18;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_load_more_footer_max_offset = 19;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_nested_scrolling_enable = 20;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_refresh_enabled = 21;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_refresh_header_index = 22;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_refresh_header_max_offset = 23;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_swipe_target_index = 24;
    public static final int NestedScrollRefreshLoadMoreLayout_rl_touch_enable = 25;
    public static final int NestedScrollRefreshLoadMoreLayout_swipe_style = 26;
    public static final int NestedScrollRefreshLoadMoreLayout_swiping_to_load_more_to_default_scrolling_duration = 27;
    public static final int NestedScrollRefreshLoadMoreLayout_swiping_to_refresh_to_default_scrolling_duration = 28;
  }
  
  /**
   * Class containing attribute IDs.
   */
  public static final class attr {
    public static final int default_to_loading_more_scrolling_duration = 0x7f020067;
    public static final int default_to_refreshing_scrolling_duration = 0x7f020068;
    public static final int disallowintercept_enable = 0x7f02006c;
    public static final int drag_ratio = 0x7f020072;
    public static final int is_reverse_order = 0x7f0200a4;
    public static final int load_more_complete_delay_duration = 0x7f0200f5;
    public static final int load_more_complete_to_default_scrolling_duration = 0x7f0200f6;
    public static final int load_more_enabled = 0x7f0200f7;
    public static final int load_more_final_drag_offset = 0x7f0200f8;
    public static final int load_more_trigger_offset = 0x7f0200f9;
    public static final int refresh_complete_delay_duration = 0x7f020119;
    public static final int refresh_complete_to_default_scrolling_duration = 0x7f02011a;
    public static final int refresh_enabled = 0x7f02011b;
    public static final int refresh_final_drag_offset = 0x7f02011c;
    public static final int refresh_trigger_offset = 0x7f02011d;
    public static final int release_to_loading_more_scrolling_duration = 0x7f02011e;
    public static final int release_to_refreshing_scrolling_duration = 0x7f02011f;
    public static final int swipe_style = 0x7f020145;
    public static final int swiping_to_load_more_to_default_scrolling_duration = 0x7f020146;
    public static final int swiping_to_refresh_to_default_scrolling_duration = 0x7f020147;
    public static final int touch_enable = 0x7f020171;

    private attr() { }
  }

  /**
   * Class containing style IDs.
   */
  public static final class style {
    public static final int Transparent = 0x7f0d0114;
    public static final int VIVOWidgetNone = 0x7f0d0115;
    public static final int VIVOWidgetTranslucent = 0x7f0d0116;

    private style() { }
  }

  /**
   * Class containing view IDs.
   */
  public static final class id {
    public static final int above = 0x7f070006;
    public static final int blew = 0x7f070041;
    public static final int classic = 0x7f07004a;
    public static final int root_layout = 0x7f07009b;
    public static final int scale = 0x7f07009c;

    private id() { }
  }
  /**
   * Class containing drawable IDs.
   */
  public static final class drawable {
    public static final int error_view = 0x7f060061;

    private drawable() { }
  }
  /**
   * Class containing layout IDs.
   */
  public static final class layout {
    public static final int layout = 0x7f0a001d;

    private layout() { }
  }

}
