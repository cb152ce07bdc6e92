package com.albenia.capi;

/**
 * App resource ids.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130968608;
    public static int purple_200 = 2130968651;
    public static int purple_500 = 2130968652;
    public static int purple_700 = 2130968653;
    public static int teal_200 = 2130968666;
    public static int teal_700 = 2130968667;
    public static int white = 2130968672;
    private color() {}
  }

  public static final class drawable {
    public static int brand_logo = 2131099734;
    public static int ic_arrow_back = 2131099743;
    public static int ic_launcher_background = 2131099750;
    public static int ic_launcher_foreground = 2131099751;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;
    public static int ic_launcher_round = 2131427329;
    private mipmap() {}
  }

  public static final class plurals {
    public static int selection_problem_category = 2131492864;
    private plurals() {}
  }

  public static final class string {
    public static int activation_activate = 2131558427;
    public static int activation_busy = 2131558428;
    public static int activation_code_label = 2131558429;
    public static int activation_failed = 2131558430;
    public static int activation_intro = 2131558431;
    public static int activation_invalid_code = 2131558432;
    public static int activation_needs_internet = 2131558433;
    public static int activation_rate_limited = 2131558434;
    public static int activation_title = 2131558435;
    public static int activation_code_hint = 2131558436;
    public static int app_name = 2131558439;
    public static int brand_name = 2131558440;
    public static int camera_cannot_open = 2131558448;
    public static int camera_closed = 2131558449;
    public static int camera_closed_by_gate = 2131558450;
    public static int camera_facing_back = 2131558451;
    public static int camera_facing_front = 2131558452;
    public static int camera_leave_discard = 2131558453;
    public static int camera_leave_keep = 2131558454;
    public static int camera_leave_text = 2131558455;
    public static int camera_leave_title = 2131558456;
    public static int camera_limit = 2131558457;
    public static int camera_open = 2131558458;
    public static int camera_photo_failed = 2131558459;
    public static int camera_photo_too_large = 2131558460;
    public static int camera_proceed = 2131558461;
    public static int checkin_blocker_gate = 2131558462;
    public static int checkin_blocker_location_none = 2131558463;
    public static int checkin_blocker_location_reading = 2131558464;
    public static int checkin_blocker_missing = 2131558465;
    public static int checkin_blocker_not_offered = 2131558466;
    public static int checkin_blocker_photos_few = 2131558467;
    public static int checkin_blocker_photos_many = 2131558468;
    public static int checkin_blocker_specify = 2131558469;
    public static int checkin_blocker_too_far = 2131558470;
    public static int checkin_change_photos = 2131558471;
    public static int checkin_definition_invalid = 2131558472;
    public static int checkin_distance = 2131558473;
    public static int checkin_leave_confirm = 2131558474;
    public static int checkin_leave_text = 2131558475;
    public static int checkin_leave_title = 2131558476;
    public static int checkin_location = 2131558477;
    public static int checkin_location_mock = 2131558478;
    public static int checkin_location_ok = 2131558479;
    public static int checkin_location_reading = 2131558480;
    public static int checkin_location_unavailable = 2131558481;
    public static int checkin_needs_server = 2131558482;
    public static int checkin_photos = 2131558483;
    public static int checkin_pick = 2131558484;
    public static int checkin_pick_nothing = 2131558485;
    public static int checkin_refresh_location = 2131558486;
    public static int checkin_search = 2131558487;
    public static int checkin_sending = 2131558488;
    public static int checkin_still_missing = 2131558489;
    public static int checkin_submit = 2131558490;
    public static int checkin_take_photos = 2131558491;
    public static int checkin_title = 2131558492;
    public static int common_back = 2131558495;
    public static int common_cancel = 2131558496;
    public static int common_close = 2131558497;
    public static int common_ok = 2131558498;
    public static int common_retry = 2131558499;
    public static int diagnostics_active = 2131558502;
    public static int diagnostics_app = 2131558503;
    public static int diagnostics_auto_time = 2131558504;
    public static int diagnostics_device = 2131558505;
    public static int diagnostics_device_time = 2131558506;
    public static int diagnostics_last_error = 2131558507;
    public static int diagnostics_last_success = 2131558508;
    public static int diagnostics_off = 2131558509;
    public static int diagnostics_offset = 2131558510;
    public static int diagnostics_on = 2131558511;
    public static int diagnostics_pending = 2131558512;
    public static int diagnostics_quarantined = 2131558513;
    public static int diagnostics_queue = 2131558514;
    public static int diagnostics_revoked = 2131558515;
    public static int diagnostics_server = 2131558516;
    public static int diagnostics_server_checking = 2131558517;
    public static int diagnostics_server_clock = 2131558518;
    public static int diagnostics_server_error = 2131558519;
    public static int diagnostics_server_not_configured = 2131558520;
    public static int diagnostics_server_offline = 2131558521;
    public static int diagnostics_server_ok = 2131558522;
    public static int diagnostics_server_retry = 2131558523;
    public static int diagnostics_state = 2131558524;
    public static int diagnostics_time = 2131558525;
    public static int diagnostics_title = 2131558526;
    public static int diagnostics_unverified = 2131558527;
    public static int diagnostics_update = 2131558528;
    public static int diagnostics_zone = 2131558529;
    public static int error_app_outdated = 2131558531;
    public static int error_not_configured = 2131558532;
    public static int error_offline = 2131558533;
    public static int error_unauthorized = 2131558534;
    public static int gate_grant_permissions = 2131558535;
    public static int gate_turn_on_internet = 2131558536;
    public static int gate_turn_on_location = 2131558537;
    public static int home_backend_url = 2131558538;
    public static int home_backend_url_unset = 2131558539;
    public static int home_forget_activation = 2131558540;
    public static int home_interviewer_label = 2131558541;
    public static int home_interviewer_value = 2131558542;
    public static int home_new_checkin = 2131558543;
    public static int home_not_activated = 2131558544;
    public static int home_version = 2131558545;
    public static int interview_abandon = 2131558548;
    public static int interview_abandon_confirm = 2131558549;
    public static int interview_abandon_no_reason = 2131558550;
    public static int interview_abandon_title = 2131558551;
    public static int interview_abandoned = 2131558552;
    public static int interview_completed = 2131558553;
    public static int interview_finish = 2131558554;
    public static int interview_finish_blocked = 2131558555;
    public static int interview_hours = 2131558556;
    public static int interview_minutes = 2131558557;
    public static int interview_next = 2131558558;
    public static int interview_observe = 2131558559;
    public static int interview_problem_integer = 2131558560;
    public static int interview_problem_missing = 2131558561;
    public static int interview_problem_range = 2131558562;
    public static int interview_problem_specify = 2131558563;
    public static int interview_time_invalid = 2131558564;
    public static int interview_title = 2131558565;
    public static int permission_camera = 2131558634;
    public static int permission_camera_hint = 2131558635;
    public static int permission_camera_rationale = 2131558636;
    public static int permission_coarse_location = 2131558637;
    public static int permission_coarse_location_rationale = 2131558638;
    public static int permission_fine_location = 2131558639;
    public static int permission_fine_location_hint = 2131558640;
    public static int permission_fine_location_rationale = 2131558641;
    public static int permission_grant = 2131558642;
    public static int permission_location_hint = 2131558643;
    public static int permission_open_settings = 2131558644;
    public static int permission_settings_hint = 2131558645;
    public static int permission_status_can_ask = 2131558646;
    public static int permission_status_denied = 2131558647;
    public static int permission_status_granted = 2131558648;
    public static int permissions_grant_all = 2131558649;
    public static int permissions_intro = 2131558650;
    public static int permissions_title = 2131558651;
    public static int refusal_definition_not_current = 2131558654;
    public static int refusal_device_revoked = 2131558655;
    public static int refusal_invalid_fields = 2131558656;
    public static int refusal_other = 2131558657;
    public static int refusal_outside_fieldwork = 2131558658;
    public static int refusal_rule_violation = 2131558659;
    public static int refusal_study_not_assigned = 2131558660;
    public static int refusal_study_not_ready = 2131558661;
    public static int rule_blocked = 2131558662;
    public static int running_auto_ended = 2131558663;
    public static int running_completed_label = 2131558664;
    public static int running_confirmed = 2131558665;
    public static int running_context_missing = 2131558666;
    public static int running_end = 2131558667;
    public static int running_end_needs_closed_interview = 2131558668;
    public static int running_end_pending = 2131558669;
    public static int running_end_text = 2131558670;
    public static int running_end_title = 2131558671;
    public static int running_ends_at = 2131558672;
    public static int running_resume_interview = 2131558673;
    public static int running_start_interview = 2131558674;
    public static int selection_back_to_camera = 2131558677;
    public static int selection_busy = 2131558678;
    public static int selection_confirm = 2131558679;
    public static int selection_delete = 2131558680;
    public static int selection_intro = 2131558681;
    public static int selection_intro_single = 2131558682;
    public static int selection_limit_at_least = 2131558683;
    public static int selection_limit_between = 2131558684;
    public static int selection_limit_exactly = 2131558685;
    public static int selection_no_category = 2131558686;
    public static int selection_photo_unreadable = 2131558687;
    public static int selection_problem_none = 2131558688;
    public static int selection_problem_too_few = 2131558689;
    public static int selection_problem_too_many = 2131558690;
    public static int selection_select = 2131558691;
    public static int selection_signing_failed = 2131558692;
    public static int selection_title = 2131558693;
    public static int selection_unselect = 2131558694;
    public static int specify_hint = 2131558696;
    public static int studies_choose = 2131558701;
    public static int studies_draft_tag = 2131558702;
    public static int studies_loading = 2131558703;
    public static int studies_none = 2131558704;
    public static int studies_title = 2131558705;
    public static int sync_done = 2131558707;
    public static int sync_done_with_quarantine = 2131558708;
    public static int sync_last_success = 2131558709;
    public static int sync_now = 2131558710;
    public static int sync_pending = 2131558711;
    public static int sync_quarantined = 2131558712;
    public static int sync_retry = 2131558713;
    public static int sync_running = 2131558714;
    public static int sync_title = 2131558715;
    public static int text_raw = 2131558718;
    public static int update_ask_coordinator = 2131558721;
    public static int update_available = 2131558722;
    public static int update_download = 2131558723;
    public static int update_required = 2131558724;
    private string() {}
  }

  public static final class style {
    public static int Theme_BestResponseCAPI = 2131624205;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;
    private xml() {}
  }
}
