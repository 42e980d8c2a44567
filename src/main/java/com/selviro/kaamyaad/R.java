package com.selviro.kaamyaad;

public final class R {
    public static final class style {
        public static final int AlarmTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class raw {
        public static final int alarm=0x7f060000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
        public static final int ic_launcher_fg=0x7f050001;
    }
    public static final class layout {
        public static final int activity_add=0x7f040000;
        public static final int activity_alarm=0x7f040001;
        public static final int activity_main=0x7f040002;
        public static final int activity_setup=0x7f040003;
        public static final int dialog_time=0x7f040004;
        public static final int item_alarm_task=0x7f040005;
        public static final int item_setup_row=0x7f040006;
        public static final int item_task=0x7f040007;
    }
    public static final class id {
        public static final int add=0x7f030000;
        public static final int cancel=0x7f030001;
        public static final int clock=0x7f030002;
        public static final int confirm=0x7f030003;
        public static final int delete=0x7f030004;
        public static final int done=0x7f030005;
        public static final int finish=0x7f030006;
        public static final int header=0x7f030007;
        public static final int header_sub=0x7f030008;
        public static final int list=0x7f030009;
        public static final int picker=0x7f03000a;
        public static final int repeat=0x7f03000b;
        public static final int save=0x7f03000c;
        public static final int setup=0x7f03000d;
        public static final int status=0x7f03000e;
        public static final int step_btn=0x7f03000f;
        public static final int step_desc=0x7f030010;
        public static final int step_title=0x7f030011;
        public static final int steps=0x7f030012;
        public static final int sub=0x7f030013;
        public static final int test=0x7f030014;
        public static final int time=0x7f030015;
        public static final int title=0x7f030016;
        public static final int today=0x7f030017;
        public static final int warning=0x7f030018;
    }
    public static final class drawable {
        public static final int bg_big_btn=0x7f020000;
        public static final int bg_card=0x7f020001;
        public static final int bg_done_btn=0x7f020002;
        public static final int bg_warn=0x7f020003;
        public static final int ic_stat_alarm=0x7f020004;
    }
    public static final class color {
        public static final int amber=0x7f010000;
        public static final int card=0x7f010001;
        public static final int green=0x7f010002;
        public static final int ink=0x7f010003;
        public static final int line=0x7f010004;
        public static final int muted=0x7f010005;
        public static final int paper=0x7f010006;
        public static final int red=0x7f010007;
        public static final int red_dark=0x7f010008;
    }
}
