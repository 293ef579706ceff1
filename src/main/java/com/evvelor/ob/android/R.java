package com.evvelor.ob.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_notification = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_pause = 0x7f090000;
        public static int action_resume = 0x7f090001;
        public static int action_stop = 0x7f090002;
        public static int app_name = 0x7f090004;
        public static int notification_channel_description = 0x7f09000c;
        public static int notification_channel_name = 0x7f09000d;
        public static int notification_paused = 0x7f09000e;
        public static int notification_recording = 0x7f09000f;
        public static int notification_starting = 0x7f090010;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EvvelorObservation = 0x7f0a0005;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {
        }
    }
}
