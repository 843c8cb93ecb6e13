package com.android.ActivityNetwork;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int clear_log=0x7f04000a;
        public static final int destination=0x7f040007;
        public static final int destination_address=0x7f040006;
        public static final int fulltest=0x7f040003;
        public static final int log_path_group=0x7f040000;
        public static final int phone_path=0x7f040001;
        public static final int ping=0x7f040008;
        public static final int restart=0x7f040009;
        public static final int sdcard_path=0x7f040002;
        public static final int tcpdump=0x7f040004;
        public static final int tcpdump_end=0x7f040005;
        public static final int version=0x7f04000b;
    }
    public static final class layout {
        public static final int activitymain=0x7f020000;
    }
    public static final class string {
        public static final int clear_log=0x7f03000b;
        public static final int destination=0x7f030006;
        public static final int destination_address=0x7f030005;
        public static final int end=0x7f030009;
        public static final int fulltest=0x7f030000;
        public static final int phone_path=0x7f030003;
        public static final int ping=0x7f030007;
        public static final int ping_end=0x7f030008;
        public static final int restart=0x7f03000a;
        public static final int sdcard_path=0x7f030004;
        public static final int tcpdump=0x7f030001;
        public static final int tcpdump_end=0x7f030002;
        public static final int version=0x7f03000c;
    }
}
