package com.lorlalia.gallifreyclockwidget;

/*
	Class: R.java
	This will contain the resource ID's
*/
public final class R
{
	public static final class attr
	{
	}
	public static final class color
	{
		public static final int blue=0x7f040000;
		public static final int grey=0x7f040001;           
		public static final int DkBlue=0x7f040002;
		public static final int black=0x7f040003;
	}
	public static final class id
	{
		public static final int action_settings=0x7f090025;
		public static final int LinearLayout1=0x7f090005; 
		public static final int analogClock1=0x7f090000;
		public static final int imgdesc=0x7f090001;
		public static final int tvtitle=0x7f090002;
		public static final int tvdesc=0x7f090003;
		public static final int pbardesc=0x7f090004;
		public static final int LL_WeatherView=0x7f090006;
		public static final int LL_WeatherViewStrip=0x7f090008;
		public static final int cityLoc=0x7f090007;
		public static final int WV_NOW=0x7f090009;
		public static final int tempNow=0x7f09000a;
		public static final int imageNow=0x7f09000b;
		public static final int windNow=0x7f09000c;
		public static final int rainNow=0x7f09000d;
		public static final int timeNow=0x7f09000e;
		public static final int WV_NOWp3=0x7f09000f;
		public static final int tempNowP3=0x7f090010;
		public static final int imageNowP3=0x7f090011;
		public static final int windNowP3=0x7f090012;
		public static final int rainNowP3=0x7f090013;
		public static final int timeNowP3=0x7f090014;
		public static final int WV_NOWp6=0x7f090015;
		public static final int tempNowP6=0x7f090016;
		public static final int imageNowP6=0x7f090017;
		public static final int windNowP6=0x7f090018;
		public static final int rainNowP6=0x7f090019;
		public static final int timeNowP6=0x7f09001a;
		public static final int LL_Buttons=0x7f09001b;
		public static final int btnSetAlarm=0x7f09001c;
		public static final int btnClose=0x7f09001d;
		public static final int LL_Apps=0x7f09001e;
		public static final int adview=0x7f090021;
		public static final int image=0x7f090022;
		public static final int tvdate=0x7f090023;
		public static final int listview=0x7f090020;
		public static final int textView1=0x7f09001f;
		public static final int pbar=0x7f090024;        
	}
	public static final class drawable
	{
		public static final int cloudy_hi_icon=0x7f020000;
		public static final int hand_dial=0x7f020001;
		public static final int hand_dial_bk=0x7f020002;
        public static final int hand_hour=0x7f020003;
        public static final int hand_minute=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int imgright=0x7f020006;
        public static final int list_bg=0x7f020007;
        public static final int night_chance_rain_icon=0x7f020008;
        public static final int night_hi_clouds_icon=0x7f020009;
        public static final int night_icon=0x7f02000a;
        public static final int night_low_clouds_icon=0x7f02000b;
        public static final int profile=0x7f02000c;
        public static final int rain_hi_icon=0x7f02000d;
        public static final int rain_med_icon=0x7f02000e;
        public static final int sunny_chance_rain_icon=0x7f02000f;
        public static final int sunny_hi_clouds_icon=0x7f020010;
        public static final int sunny_icon=0x7f020011;
        public static final int sunny_low_clouds_icon=0x7f020012;
	}
	public static final class dimen
	{
		public static final int activity_vertical_margin=0x7f050001;
		public static final int activity_horizontal_margin=0x7f050000;
	}
	public static final class layout
	{
		public static final int activity_main=0x7f030000;
		public static final int detail=0x7f030001;
		public static final int install_screen=0x7f030002;
		public static final int main=0x7f030003;
		public static final int row=0x7f030004;
		public static final int widget_config=0x7f030005;
		public static final int widget_config_large=0x7f030006;
		public static final int widget_config_xlarge=0x7f030007; 
	}
	public static final class menu
	{
		public static final int main=0x7f080000;
	}
	public static final class string
	{
		public static final int action_settings=0x7f060001;
		public static final int app_name=0x7f060000;
		public static final int hello_world=0x7f060002;
	}
	public static final class style
	{
		public static final int AppBaseTheme=0x7f070000;
		public static final int AppTheme=0x7f070001;
	}
}
