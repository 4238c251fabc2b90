package de.zallalin.tracking;

/**
 * Wrapper for resource Ids.
 */
public final class R {
	public static final class string {
		public static final int app_name  = 2131034112;
		public static final int service_started  = 2131034113;
		public static final int pref_title_show_igc_files = 2131034114;
		public static final int pref_title_map_type       = 2131034115;
		public static final int pref_description_map_type = 2131034116;
		public static final int pref_default_map_type     = 2131034117;
		public static final int pref_title_google_map_type       = 2131034118;
		public static final int pref_description_google_map_type = 2131034119;
		public static final int pref_default_google_map_type     = 2131034120;
		public static final int pref_title_os_map_type           = 2131034121;
		public static final int pref_description_os_map_type     = 2131034122;
		public static final int pref_default_os_map_type         = 2131034123;
		public static final int title_activity_settings           = 2131034124;
		public static final int pref_tracking_service = 2131034125;
		public static final int pref_description_tracking_service = 2131034126;
		public static final int pref_tracking_observer = 2131034127;
		public static final int pref_description_tracking_observer = 2131034128;
		public static final int pref_tracking_starter = 2131034129;
		public static final int pref_description_tracking_starter = 2131034130;
		public static final int pref_title_folder = 2131034131;
		public static final int pref_description_folder = 2131034132;
		public static final int pref_default_folder = 2131034133;
		public static final int pref_title_pilot = 2131034134;
		public static final int pref_description_pilot = 2131034135;
		public static final int pref_default_pilot = 2131034136;
		public static final int pref_title_pilot2     = 2131034137;
		public static final int pref_description_pilot2 = 2131034138;
		public static final int pref_default_pilot2 = 2131034139;
		public static final int pref_title_glider_type = 2131034140;
		public static final int pref_description_glider_type = 2131034141;
		public static final int pref_default_glider_type = 2131034142;
		public static final int pref_title_glider_id = 2131034143;
		public static final int pref_description_glider_id = 2131034144;
		public static final int pref_default_glider_id = 2131034145;
		public static final int pref_title_gps_call_frequency = 2131034146;
		public static final int pref_description_gps_call_frequency = 2131034147;
		public static final int pref_default_gps_call_frequency = 2131034148;
		public static final int title_activity_track_files = 2131034149;
		public static final int pref_header_general = 2131034150;
		public static final int pref_title_social_recommendations = 2131034151;
		public static final int pref_description_social_recommendations = 2131034152;
		public static final int pref_title_display_name = 2131034153;
		public static final int pref_default_display_name = 2131034154;
		public static final int pref_title_add_friends_to_messages = 2131034155;
		public static final int pref_header_data_sync = 2131034156;
		public static final int pref_title_sync_frequency = 2131034157;
		public static final int pref_title_system_sync_settings = 2131034158;
		public static final int pref_header_notifications = 2131034159;
		public static final int pref_title_new_message_notifications = 2131034160;
		public static final int pref_title_ringtone = 2131034161;
		public static final int pref_ringtone_silent = 2131034162;
		public static final int pref_title_vibrate = 2131034163;
		
	}

	public static final class drawable {
		public static final int ic_launcher = 2130837505;
		public static final int ic_flight_book = 2130837504;

	}
	
	public static final class array {
		public static final int pref_map_type_values = 2131099648;
		public static final int pref_map_type_value_names     = 2131099649;
		public static final int pref_google_map_type_values   = 2131099650;
		public static final int pref_os_map_type_values       = 2131099651;
		public static final int pref_gps_call_frequency_value_names = 2131099653;
		public static final int pref_gps_call_frequency_values= 2131099652;
		public static final int pref_example_list_titles      = 2131099654;
		public static final int pref_example_list_values      = 2131099655;
		public static final int pref_sync_frequency_titles    = 2131099656;
		public static final int pref_sync_frequency_values    = 2131099657;
		
	}

	public static final class attr {
	}

	public static final class id {
	    public static final int osm_map_view   = 2131230720;
	    public static final int google_map_view = 2131230721;

	}

	public static final class layout {
		public static final int map_activity = 2130903040;
	}

	public static final class style {
		public static final int AppBaseTheme  = 2131165184;
		public static final int AppTheme = 2131165185;
	}

	public static final class xml {
		public static final int preferences = 2130968577;
		public static final int file_manager = 2130968576;
	}
}
