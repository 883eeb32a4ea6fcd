package com.cymerio.secure.screentimeusagestats;

public final class R {
    private R() {
    }

    public final static class string {
        public static final int time_manager_app_type_camera = 2131492900;
        public static final int time_manager_app_type_chat = 2131492901;
        public static final int time_manager_app_type_game = 2131492902;
        public static final int time_manager_app_type_life = 2131492903;
        public static final int time_manager_app_type_money = 2131492904;
        public static final int time_manager_app_type_other = 2131492905;
        public static final int time_manager_app_type_read = 2131492906;
        public static final int time_manager_app_type_system = 2131492907;
        public static final int time_manager_app_type_tools = 2131492908;
        public static final int time_manager_app_type_trade = 2131492909;
        public static final int time_manager_app_type_video = 2131492910;
        public static final int time_manager_app_type_work = 2131492911;

        private string() {
        }
    }
}
