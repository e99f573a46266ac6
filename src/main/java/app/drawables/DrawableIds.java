/*
 * Binds each name to a fixed int in a final class that holds nothing but public static final int
 * fields, so other code can use a value by name instead of by number. Most fields get their value
 * in their own declaration, which makes them compile-time constants that javac copies into every
 * class that reads them. The two baseline_arrow_drop fields are blank finals filled in by the
 * static block at the end, so they are read at run time and first access from another class
 * triggers class initialization. Values rise in the order the fields are listed, apart from those
 * two, and no two fields share a value.
 */
package app.drawables;

/**
 * There are no methods and no instance fields, only the named values, and because the class is
 * final it cannot be subclassed to add or shadow names.
 */
public final class DrawableIds {
    /**
     * Fields from here through abc_vector_test take consecutive values, 2131230750 up to
     * 2131230835, one higher per line, so 86 names cover 86 numbers. Since these are compile-time
     * constants, a class compiled against an older value keeps that old number until it is
     * recompiled, so a changed value here only reaches code rebuilt with it.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230750;
    public static final int abc_action_bar_item_background_material = 2131230751;
    public static final int abc_btn_borderless_material = 2131230752;
    public static final int abc_btn_check_material = 2131230753;
    public static final int abc_btn_check_material_anim = 2131230754;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230755;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230756;
    public static final int abc_btn_colored_material = 2131230757;
    public static final int abc_btn_default_mtrl_shape = 2131230758;
    public static final int abc_btn_radio_material = 2131230759;
    public static final int abc_btn_radio_material_anim = 2131230760;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230761;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230762;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230763;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230764;
    public static final int abc_cab_background_internal_bg = 2131230765;
    public static final int abc_cab_background_top_material = 2131230766;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230767;
    public static final int abc_control_background_material = 2131230768;
    public static final int abc_dialog_material_background = 2131230769;
    public static final int abc_edit_text_material = 2131230770;
    public static final int abc_ic_ab_back_material = 2131230771;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230772;
    public static final int abc_ic_clear_material = 2131230773;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230774;
    public static final int abc_ic_go_search_api_material = 2131230775;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230776;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230777;
    public static final int abc_ic_menu_overflow_material = 2131230778;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230779;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230780;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230781;
    public static final int abc_ic_search_api_material = 2131230782;
    public static final int abc_ic_star_black_16dp = 2131230783;
    public static final int abc_ic_star_black_36dp = 2131230784;
    public static final int abc_ic_star_black_48dp = 2131230785;
    public static final int abc_ic_star_half_black_16dp = 2131230786;
    public static final int abc_ic_star_half_black_36dp = 2131230787;
    public static final int abc_ic_star_half_black_48dp = 2131230788;
    public static final int abc_ic_voice_search_api_material = 2131230789;
    /**
     * In each dark/light pair listed together in this run, the light value is the dark value plus
     * one, for example 2131230790 and 2131230791 here, or 2131230798 and 2131230799 further down.
     * This follows only from their adjacent places in the run.
     */
    public static final int abc_item_background_holo_dark = 2131230790;
    public static final int abc_item_background_holo_light = 2131230791;
    public static final int abc_list_divider_material = 2131230792;
    public static final int abc_list_divider_mtrl_alpha = 2131230793;
    public static final int abc_list_focused_holo = 2131230794;
    public static final int abc_list_longpressed_holo = 2131230795;
    public static final int abc_list_pressed_holo_dark = 2131230796;
    public static final int abc_list_pressed_holo_light = 2131230797;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230798;
    public static final int abc_list_selector_background_transition_holo_light = 2131230799;
    public static final int abc_list_selector_disabled_holo_dark = 2131230800;
    public static final int abc_list_selector_disabled_holo_light = 2131230801;
    public static final int abc_list_selector_holo_dark = 2131230802;
    public static final int abc_list_selector_holo_light = 2131230803;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230804;
    public static final int abc_popup_background_mtrl_mult = 2131230805;
    public static final int abc_ratingbar_indicator_material = 2131230806;
    public static final int abc_ratingbar_material = 2131230807;
    public static final int abc_ratingbar_small_material = 2131230808;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230809;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230810;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230811;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230812;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230813;
    public static final int abc_seekbar_thumb_material = 2131230814;
    public static final int abc_seekbar_tick_mark_material = 2131230815;
    public static final int abc_seekbar_track_material = 2131230816;
    public static final int abc_spinner_mtrl_am_alpha = 2131230817;
    public static final int abc_spinner_textfield_background_material = 2131230818;
    public static final int abc_switch_thumb_material = 2131230819;
    public static final int abc_switch_track_mtrl_alpha = 2131230820;
    public static final int abc_tab_indicator_material = 2131230821;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230822;
    public static final int abc_text_cursor_material = 2131230823;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230824;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230825;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230826;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230827;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230828;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230829;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230830;
    public static final int abc_textfield_default_mtrl_alpha = 2131230831;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230832;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230833;
    public static final int abc_textfield_search_material = 2131230834;
    /**
     * This ends the consecutive run. No field in this class holds any value from 2131230836
     * through 2131230877, so the next value, 2131230878, is 43 above this one.
     */
    public static final int abc_vector_test = 2131230835;

    public static final int avd_hide_password = 2131230878;

    public static final int avd_show_password = 2131230879;

    /**
     * Declared without a value, so as a blank static final it must be assigned exactly once during
     * static initialization, which the block at the end does with 2131230880. Unlike the fields
     * around it, this is not a constant expression: it cannot be a switch case label, and readers
     * fetch it from the class at run time instead of having it copied in when they are compiled.
     */
    public static final int baseline_arrow_drop_down_black_24;

    /**
     * This is the same blank-final pattern as the field above, assigned 2131230881 in the static
     * block, one above its down-arrow counterpart. First access from another class runs that block
     * before the value is returned.
     */
    public static final int baseline_arrow_drop_up_black_24;

    /**
     * Ascending order resumes after the two static-block values. 2131230881 is followed here by
     * 2131230895, which leaves 2131230882 through 2131230894 with no field.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230895;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230896;

    public static final int btn_checkbox_unchecked_mtrl = 2131230897;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230898;

    /**
     * The btn_consent fields run from 2131230899 to 2131230907 in listed order, each base name
     * followed by its a and b variants, and btn_consent_filled_2 follows at 2131230908.
     */
    public static final int btn_consent_0 = 2131230899;

    public static final int btn_consent_0a = 2131230900;

    public static final int btn_consent_0b = 2131230901;

    public static final int btn_consent_1 = 2131230902;

    public static final int btn_consent_1a = 2131230903;

    public static final int btn_consent_1b = 2131230904;

    public static final int btn_consent_2 = 2131230905;

    public static final int btn_consent_2a = 2131230906;

    public static final int btn_consent_2b = 2131230907;

    public static final int btn_consent_filled_2 = 2131230908;

    /**
     * No field holds 2131230909, so this value is two above btn_consent_filled_2 rather than one.
     */
    public static final int btn_radio_off_mtrl = 2131230910;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230911;

    public static final int btn_radio_on_mtrl = 2131230912;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230913;

    public static final int button = 2131230914;

    /**
     * After button at 2131230914 the values jump by 120 to 2131231034; no field holds 2131230915
     * through 2131231033.
     */
    public static final int common_full_open_on_phone = 2131231034;

    /**
     * The sign-in button group from here is consecutive, 2131231035 to 2131231052, and the design_
     * fields below continue the same run up to 2131231058.
     */
    public static final int common_google_signin_btn_icon_dark = 2131231035;

    public static final int common_google_signin_btn_icon_dark_focused = 2131231036;

    public static final int common_google_signin_btn_icon_dark_normal = 2131231037;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131231038;

    public static final int common_google_signin_btn_icon_disabled = 2131231039;

    public static final int common_google_signin_btn_icon_light = 2131231040;

    public static final int common_google_signin_btn_icon_light_focused = 2131231041;

    public static final int common_google_signin_btn_icon_light_normal = 2131231042;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131231043;

    public static final int common_google_signin_btn_text_dark = 2131231044;

    public static final int common_google_signin_btn_text_dark_focused = 2131231045;

    public static final int common_google_signin_btn_text_dark_normal = 2131231046;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131231047;

    public static final int common_google_signin_btn_text_disabled = 2131231048;

    public static final int common_google_signin_btn_text_light = 2131231049;

    public static final int common_google_signin_btn_text_light_focused = 2131231050;

    public static final int common_google_signin_btn_text_light_normal = 2131231051;

    public static final int common_google_signin_btn_text_light_normal_background = 2131231052;

    public static final int design_bottom_navigation_item_background = 2131231053;

    public static final int design_fab_background = 2131231054;

    public static final int design_ic_visibility = 2131231055;

    public static final int design_ic_visibility_off = 2131231056;

    public static final int design_password_eye = 2131231057;

    public static final int design_snackbar_background = 2131231058;

    /**
     * The run breaks again: 2131231059 through 2131231064 have no field, so this value is 7 above
     * design_snackbar_background.
     */
    public static final int googleg_disabled_color_18 = 2131231065;

    public static final int googleg_standard_color_18 = 2131231066;

    public static final int ic_calendar_black_24dp = 2131231078;

    public static final int ic_clear_black_24dp = 2131231079;

    public static final int ic_edit_black_24dp = 2131231080;

    public static final int ic_keyboard_arrow_left_black_24dp = 2131231081;

    public static final int ic_keyboard_arrow_right_black_24dp = 2131231082;

    /**
     * Values 2131231083 and 2131231084 are skipped between the keyboard arrow fields and this one.
     */
    public static final int ic_menu_arrow_down_black_24dp = 2131231085;

    public static final int ic_menu_arrow_up_black_24dp = 2131231086;

    public static final int ic_mtrl_checked_circle = 2131231087;

    public static final int ic_mtrl_chip_checked_black = 2131231088;

    public static final int ic_mtrl_chip_checked_circle = 2131231089;

    public static final int ic_mtrl_chip_close_circle = 2131231090;

    /**
     * After ic_mtrl_chip_close_circle at 2131231090, the values jump by 68 to 2131231158 here.
     */
    public static final int mtrl_dialog_background = 2131231158;

    public static final int mtrl_dropdown_arrow = 2131231159;

    public static final int mtrl_ic_arrow_drop_down = 2131231160;

    public static final int mtrl_ic_arrow_drop_up = 2131231161;

    public static final int mtrl_ic_cancel = 2131231162;

    public static final int mtrl_ic_error = 2131231163;

    public static final int mtrl_popupmenu_background = 2131231164;

    public static final int mtrl_popupmenu_background_dark = 2131231165;

    public static final int mtrl_tabs_default_indicator = 2131231166;

    /**
     * 2131231167 is skipped. From here through notify_panel_notification_icon_bg the values are
     * consecutive again, 2131231168 to 2131231180.
     */
    public static final int navigation_empty_icon = 2131231168;

    public static final int notification_action_background = 2131231169;

    public static final int notification_bg = 2131231170;

    public static final int notification_bg_low = 2131231171;

    public static final int notification_bg_low_normal = 2131231172;

    public static final int notification_bg_low_pressed = 2131231173;

    public static final int notification_bg_normal = 2131231174;

    public static final int notification_bg_normal_pressed = 2131231175;

    public static final int notification_icon_background = 2131231176;

    public static final int notification_template_icon_bg = 2131231177;

    public static final int notification_template_icon_low_bg = 2131231178;

    public static final int notification_tile_bg = 2131231179;

    public static final int notify_panel_notification_icon_bg = 2131231180;

    /**
     * The last fields are spread out: 2131231186, 2131231189, 2131231194 and 2131231195, with the
     * values in between unassigned in this class.
     */
    public static final int rounded_bg = 2131231186;

    public static final int test_custom_background = 2131231189;

    public static final int tooltip_frame_dark = 2131231194;

    /**
     * This holds the highest value in the class, 2131231195. Every field, the static-block pair
     * included, lies between the first field's 2131230750 and this value.
     */
    public static final int tooltip_frame_light = 2131231195;

    static {
        // Runs once, when the class is initialized, and is the only place these two blank finals
        // are assigned. Removing either line stops compilation, because a blank static final must
        // be definitely assigned by the end of static initialization.
        baseline_arrow_drop_down_black_24 = 2131230880;
        // Neither assignment reads the other field, so the order of these two lines does not
        // change either value.
        baseline_arrow_drop_up_black_24 = 2131230881;
    }
}
