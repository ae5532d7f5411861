package com.draroren.corelibrary;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int show_pictures=0x7f010061;
        public static final int extra_fields=0x7f010062;
        public static final int show_title_bar=0x7f010063;
        public static final int title_text=0x7f010064;
        public static final int done_button_text=0x7f010065;
        public static final int title_bar_background=0x7f010066;
        public static final int done_button_background=0x7f010067;
        public static final int multi_select=0x7f010068;
        public static final int radius_in_meters=0x7f010069;
        public static final int results_limit=0x7f01006a;
        public static final int search_text=0x7f01006b;
        public static final int show_search_box=0x7f01006c;
        public static final int confirm_logout=0x7f01006d;
        public static final int fetch_user_info=0x7f01006e;
        public static final int login_text=0x7f01006f;
        public static final int logout_text=0x7f010070;
        public static final int preset_size=0x7f010071;
        public static final int is_cropped=0x7f010072;
    }
    public static final class color {
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f07000b;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f07000a;
        public static final int com_facebook_blue=0x7f070009;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f07000c;
        public static final int com_facebook_loginview_text_color=0x7f07000d;
    }
    public static final class dimen {
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f080012;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f080011;
        public static final int com_facebook_loginview_padding_bottom=0x7f080016;
        public static final int com_facebook_loginview_padding_top=0x7f080015;
        public static final int com_facebook_loginview_width=0x7f080017;
        public static final int com_facebook_loginview_padding_left=0x7f080013;
        public static final int com_facebook_loginview_height=0x7f080018;
        public static final int com_facebook_loginview_text_size=0x7f080019;
        public static final int com_facebook_loginview_padding_right=0x7f080014;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f08001a;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f08001c;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f08001b;
    }
    public static final class drawable {
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f0200aa;
        public static final int com_facebook_button_check=0x7f02008c;
        public static final int com_facebook_picker_list_focused=0x7f02009d;
        public static final int com_facebook_picker_list_selector=0x7f0200a0;
        public static final int com_facebook_button_grey_pressed=0x7f020091;
        public static final int com_facebook_profile_picture_blank_square=0x7f0200a7;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f0200a1;
        public static final int com_facebook_picker_item_background=0x7f02009c;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f0200a6;
        public static final int ic_launcher=0x7f0200b1;
        public static final int com_facebook_picker_top_button=0x7f0200a3;
        public static final int com_facebook_button_check_off=0x7f02008d;
        public static final int tp_app_home_cantada_swaype=0x7f0200d6;
        public static final int com_facebook_list_section_header_background=0x7f020095;
        public static final int close=0x7f02008b;
        public static final int com_facebook_list_divider=0x7f020094;
        public static final int com_facebook_button_grey_focused=0x7f02008f;
        public static final int com_facebook_button_grey_normal=0x7f020090;
        public static final int com_facebook_picker_list_pressed=0x7f02009f;
        public static final int ic_action_search=0x7f0200ae;
        public static final int com_facebook_button_check_on=0x7f02008e;
        public static final int com_facebook_close=0x7f020092;
        public static final int com_facebook_icon=0x7f020093;
        public static final int com_facebook_loginbutton_blue_normal=0x7f020098;
        public static final int com_facebook_loginbutton_blue_focused=0x7f020097;
        public static final int com_facebook_profile_default_icon=0x7f0200a5;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f020099;
        public static final int com_facebook_loginbutton_silver=0x7f02009a;
        public static final int com_facebook_place_default_icon=0x7f0200a4;
        public static final int com_facebook_top_background=0x7f0200a8;
        public static final int com_facebook_loginbutton_blue=0x7f020096;
        public static final int com_facebook_picker_list_longpressed=0x7f02009e;
        public static final int com_facebook_top_button=0x7f0200a9;
        public static final int slideout=0x7f0200d3;
        public static final int com_facebook_picker_list_selector_disabled=0x7f0200a2;
        public static final int com_facebook_logo=0x7f02009b;
    }
    public static final class id {
        public static final int large=0x7f050011;
        public static final int com_facebook_picker_checkbox=0x7f0500bd;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f0500cb;
        public static final int picker_subtitle=0x7f0500ca;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f0500cc;
        public static final int com_facebook_picker_activity_circle=0x7f0500ba;
        public static final int normal=0x7f050001;
        public static final int com_facebook_picker_row_activity_circle=0x7f0500bc;
        public static final int img_zoom_container=0x7f050098;
        public static final int com_facebook_picker_title_bar=0x7f0500c7;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f0500cd;
        public static final int com_facebook_picker_image=0x7f0500be;
        public static final int com_facebook_picker_divider=0x7f0500c5;
        public static final int com_facebook_picker_list_section_header=0x7f0500c2;
        public static final int com_facebook_picker_top_bar=0x7f0500c3;
        public static final int billing_buy_cancel=0x7f050043;
        public static final int com_facebook_login_activity_progress_bar=0x7f0500bb;
        public static final int small=0x7f050010;
        public static final int com_facebook_picker_title=0x7f0500c0;
        public static final int search_box=0x7f0500c9;
        public static final int billing_buy=0x7f050042;
        /**
         * Billing UI
         */
        public static final int billing_intro_text=0x7f050041;
        public static final int com_facebook_picker_title_bar_stub=0x7f0500c6;
        public static final int billing_layout=0x7f050040;
        public static final int com_facebook_picker_checkbox_stub=0x7f0500c1;
        public static final int com_facebook_picker_list_view=0x7f0500b9;
        public static final int com_facebook_picker_profile_pic_stub=0x7f0500bf;
        public static final int com_facebook_picker_done_button=0x7f0500c4;
        public static final int slidedout_cover=0x7f050115;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f0500c8;
        public static final int slideout_placeholder=0x7f050114;
    }
    public static final class layout {
        public static final int com_facebook_placepickerfragment=0x7f030034;
        public static final int com_facebook_login_activity_layout=0x7f03002b;
        public static final int com_facebook_picker_activity_circle_row=0x7f03002c;
        public static final int com_facebook_picker_search_box=0x7f030031;
        public static final int com_facebook_picker_checkbox=0x7f03002d;
        public static final int com_facebook_picker_list_section_header=0x7f030030;
        public static final int activity_billing=0x7f030019;
        public static final int com_facebook_picker_title_bar=0x7f030032;
        public static final int com_facebook_picker_title_bar_stub=0x7f030033;
        public static final int slideout=0x7f030046;
        public static final int com_facebook_usersettingsfragment=0x7f030036;
        public static final int activity_picture_zoom=0x7f030022;
        public static final int com_facebook_picker_image=0x7f03002e;
        public static final int com_facebook_friendpickerfragment=0x7f03002a;
        public static final int com_facebook_picker_list_row=0x7f03002f;
        public static final int com_facebook_placepickerfragment_list_row=0x7f030035;
        public static final int activity_main=0x7f03001f;
        public static final int activity_transparent=0x7f030026;
    }
    public static final class string {
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f0a0028;
        /**
         * Billing UI
         */
        public static final int billing_question=0x7f0a001b;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f0a0024;
        public static final int com_facebook_loginview_logged_in_as=0x7f0a0023;
        public static final int com_facebook_loginview_log_out_button=0x7f0a0021;
        public static final int finish_publication=0x7f0a0018;
        /**
         * Billing messages
         */
        public static final int billing_inventory_ok=0x7f0a001e;
        public static final int com_facebook_logo_content_description=0x7f0a0027;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f0a002d;
        public static final int com_facebook_requesterror_password_changed=0x7f0a0036;
        public static final int com_facebook_requesterror_permissions=0x7f0a0038;
        /**
         * content descriptions
         */
        public static final int content_descr_picture_zoom=0x7f0a0012;
        public static final int confirming_publish_twitter=0x7f0a0017;
        public static final int com_facebook_loading=0x7f0a0031;
        public static final int billing_purchase_ok=0x7f0a001c;
        public static final int hello_world=0x7f0a000f;
        public static final int com_facebook_internet_permission_error_title=0x7f0a0032;
        public static final int com_facebook_requesterror_web_login=0x7f0a0034;
        public static final int com_facebook_loginview_log_out_action=0x7f0a0025;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f0a0020;
        public static final int confirming_publish_facebook=0x7f0a0016;
        public static final int could_not_publish=0x7f0a0015;
        public static final int com_facebook_loginview_cancel_action=0x7f0a0026;
        public static final int com_facebook_picker_done_button_text=0x7f0a002e;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f0a0029;
        public static final int com_facebook_requesterror_reconnect=0x7f0a0037;
        public static final int com_facebook_internet_permission_error_message=0x7f0a0033;
        public static final int com_facebook_loginview_log_in_button=0x7f0a0022;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f0a002a;
        public static final int com_facebook_nearby=0x7f0a0030;
        public static final int com_facebook_requesterror_relogin=0x7f0a0035;
        public static final int com_facebook_placepicker_subtitle_format=0x7f0a002b;
        public static final int notification_no=0x7f0a001a;
        public static final int posting_on_facebook=0x7f0a0014;
        public static final int title_activity_main=0x7f0a0011;
        public static final int already_publish_twitter=0x7f0a0013;
        public static final int notification_yes=0x7f0a0019;
        public static final int menu_settings=0x7f0a0010;
        public static final int com_facebook_choose_friends=0x7f0a002f;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f0a002c;
        public static final int billing_purchase_fail=0x7f0a001d;
        public static final int loading=0x7f0a001f;
    }
    public static final class style {
        public static final int AppTheme=0x7f0b0059;
        public static final int com_facebook_loginview_default_style=0x7f0b005a;
        public static final int com_facebook_loginview_silver_style=0x7f0b005b;
    }
    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010068
        };
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_picker_fragment = {
            0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064,
            0x7f010065, 0x7f010066, 0x7f010067
        };
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010071, 0x7f010072
        };
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] com_facebook_login_view = {
            0x7f01006d, 0x7f01006e, 0x7f01006f, 0x7f010070
        };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
    }
}
