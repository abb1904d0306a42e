package com.fenvirix.xiaodou.mobile;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int floating_ball_avatar_mask = 0x7f010000;
        public static int hongdoubao_head = 0x7f010005;
        public static int ic_resize_corner = 0x7f01000E;
        public static int xiaodou_circle_256 = 0x7f01001D;
        public static int xiaodou_overlay_desktop = 0x7f010022;
        public static int xiaodou_overlay_head = 0x7f010023;
        public static int xiaodou_overlay_head_circle = 0x7f010024;
        public static int xiaodou_overlay_head_filled = 0x7f010025;
        public static int xiaodou_overlay_head_shoulder = 0x7f010026;
        public static int xiaodou_overlay_head_shoulder_transparent = 0x7f010027;
        public static int floating_ring_green = 0x7f010003;
        public static int floating_menu_background = 0x7f010002;
        public static int ic_ai_bot = 0x7f010006;
        public static int xiaodou_launcher_large = 0x7f010021;
        public static int xiaodou_launcher_centered = 0x7f01001E;
        public static int xiaodou_launcher_focused = 0x7f01001F;
        public static int xiaodou_launcher_head_shoulder_large = 0x7f010020;
        public static int reminder_bubble_frosted_fallback = 0x7f010015;
        public static int ic_reminder_alarm = 0x7f010007;
        public static int ic_reminder_circle = 0x7f010008;
        public static int ic_reminder_health = 0x7f010009;
        public static int ic_reminder_schedule = 0x7f01000A;
        public static int ic_reminder_sos = 0x7f01000B;
        public static int ic_reminder_system = 0x7f01000C;
        public static int ic_reminder_todo = 0x7f01000D;
        public static int reminder_action_primary = 0x7f01000F;
        public static int reminder_action_primary_alert = 0x7f010010;
        public static int reminder_action_secondary = 0x7f010011;
        public static int reminder_action_secondary_alert = 0x7f010012;
        public static int reminder_action_timer_primary = 0x7f010013;
        public static int reminder_action_timer_secondary = 0x7f010014;
        public static int reminder_progress_fill = 0x7f010016;
        public static int reminder_progress_timer_fill = 0x7f010017;
        public static int reminder_progress_track = 0x7f010018;
        public static int reminder_source_icon_background = 0x7f010019;
        public static int unread_message_chip = 0x7f01001A;
        public static int unread_message_summary_frosted = 0x7f01001B;
        public static int unread_message_summary_tail_right = 0x7f01001C;
        public static int floating_countdown_background = 0x7f010001;
        public static int floating_unread_badge = 0x7f010004;

        private drawable() {
        }
    }

    public static final class id {
        public static int floating_ball_avatar = 0x7f020000;
        public static int floating_ball_ring = 0x7f020001;
        public static int floating_ball_root = 0x7f020002;
        public static int floating_ball_unread_badge = 0x7f020003;
        public static int floating_ball_warning_ring = 0x7f020004;
        public static int hide_floating_ball = 0x7f020005;
        public static int quick_action_assistant = 0x7f020006;
        public static int quick_action_countdown_cancel = 0x7f020007;
        public static int quick_action_countdown_message = 0x7f020008;
        public static int quick_action_countdown_number = 0x7f020009;
        public static int quick_action_countdown_title = 0x7f02000A;
        public static int quick_action_home = 0x7f02000B;
        public static int quick_action_reminder_feedback = 0x7f02000C;
        public static int quick_action_safe = 0x7f02000D;
        public static int quick_action_sos = 0x7f02000E;
        public static int quick_action_workbench = 0x7f02000F;
        public static int reminder_feedback_close = 0x7f020016;
        public static int reminder_feedback_sound = 0x7f020017;
        public static int reminder_feedback_vibration = 0x7f020018;
        public static int reminder_action_gap = 0x7f020010;
        public static int reminder_actions = 0x7f020011;
        public static int reminder_alarm_label = 0x7f020012;
        public static int reminder_bubble_content = 0x7f020013;
        public static int reminder_bubble_shell = 0x7f020014;
        public static int reminder_close = 0x7f020015;
        public static int reminder_primary_action = 0x7f020019;
        public static int reminder_secondary_action = 0x7f02001A;
        public static int reminder_sos_label = 0x7f02001B;
        public static int reminder_source_icon = 0x7f02001C;
        public static int reminder_summary = 0x7f02001D;
        public static int reminder_time = 0x7f02001E;
        public static int reminder_title = 0x7f02001F;
        public static int unread_summary_content = 0x7f020020;
        public static int unread_summary_count = 0x7f020021;
        public static int unread_summary_dismiss = 0x7f020022;
        public static int unread_summary_eyebrow = 0x7f020023;
        public static int unread_summary_hint = 0x7f020024;
        public static int unread_summary_open_all = 0x7f020025;
        public static int unread_summary_shell = 0x7f020026;
        public static int unread_summary_sources = 0x7f020027;
        public static int unread_summary_tail = 0x7f020028;
        public static int unread_summary_time = 0x7f020029;
        public static int unread_summary_title = 0x7f02002A;

        private id() {
        }
    }

    public static final class layout {
        public static int view_floating_ball = 0x7f030000;
        public static int view_floating_ball_countdown = 0x7f030001;
        public static int view_floating_ball_menu = 0x7f030002;
        public static int view_reminder_bubble_v2 = 0x7f030003;
        public static int view_reminder_feedback_settings = 0x7f030004;
        public static int view_unread_message_summary = 0x7f030005;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_xiaodou_launcher = 0x7f040000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int assistant_offline_fallback = 0x7f050001;
        public static int cancel = 0x7f050002;
        public static int floating_ball_avatar_description = 0x7f050003;
        public static int floating_ball_channel = 0x7f050004;
        public static int floating_ball_content_description = 0x7f050005;
        public static int floating_ball_running = 0x7f050006;
        public static int hide_floating_ball = 0x7f050007;
        public static int quick_action_assistant_title = 0x7f050008;
        public static int quick_action_failed = 0x7f050009;
        public static int quick_action_failed_reason_unknown = 0x7f05000A;
        public static int quick_action_home_title = 0x7f05000B;
        public static int quick_action_safe_title = 0x7f05000C;
        public static int quick_action_sent_by_workbench = 0x7f05000D;
        public static int quick_action_sos_countdown_message = 0x7f05000E;
        public static int quick_action_sos_title = 0x7f05000F;
        public static int quick_action_unconfirmed = 0x7f050010;
        public static int quick_action_workbench_required = 0x7f050011;
        public static int quick_action_workbench_title = 0x7f050012;
        public static int release_download_failed = 0x7f050013;
        public static int release_download_progress = 0x7f050014;
        public static int release_download_starting = 0x7f050015;
        public static int release_download_title = 0x7f050016;
        public static int release_download_unknown_size = 0x7f050017;
        public static int release_install_permission_required = 0x7f050018;
        public static int reminder_close_content_description = 0x7f05001A;
        public static int reminder_alarm_content_description = 0x7f050019;
        public static int reminder_feedback_close = 0x7f05001B;
        public static int reminder_feedback_settings_title = 0x7f05001C;
        public static int reminder_feedback_sound = 0x7f05001D;
        public static int reminder_feedback_vibration = 0x7f05001E;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f070000;

        private xml() {
        }
    }
}
