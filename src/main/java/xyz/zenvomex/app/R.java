package xyz.zenvomex.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int hs_widget_bg = 0x7f050038;

        public static int hs_widget_fill = 0x7f050039;

        public static int hs_widget_text = 0x7f05003a;

        public static int hs_widget_text2 = 0x7f05003b;

        public static int hs_widget_text3 = 0x7f05003c;

        public static int hs_widget_tint = 0x7f05003d;

        public static int ic_launcher_background = 0x7f05003e;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 0x7f070060;

        public static int ic_launcher_foreground = 0x7f070061;

        public static int ic_widget_add = 0x7f070062;

        public static int ic_widget_done = 0x7f070063;

        public static int ic_widget_open = 0x7f070064;

        public static int splash = 0x7f070073;

        public static int widget_bg = 0x7f070077;

        public static int widget_dot = 0x7f070078;

        public static int widget_preview_latest = 0x7f070079;

        public static int widget_preview_projects = 0x7f07007a;

        public static int widget_preview_todo = 0x7f07007b;

        public static int widget_progress = 0x7f07007c;
    }

    public static final class id {

        private id() {}

        public static int configure_empty = 0x7f08004c;

        public static int configure_list = 0x7f08004d;

        public static int configure_open_app = 0x7f08004e;

        public static int configure_row_text = 0x7f08004f;

        public static int configure_title = 0x7f080050;

        public static int item_check = 0x7f08006d;

        public static int item_detail = 0x7f08006e;

        public static int item_dot = 0x7f08006f;

        public static int item_progress = 0x7f080070;

        public static int item_root = 0x7f080071;

        public static int item_text = 0x7f080072;

        public static int item_time = 0x7f080073;

        public static int item_title = 0x7f080074;

        public static int widget_action = 0x7f0800d0;

        public static int widget_dot = 0x7f0800d1;

        public static int widget_empty = 0x7f0800d2;

        public static int widget_header = 0x7f0800d3;

        public static int widget_list = 0x7f0800d4;

        public static int widget_subtitle = 0x7f0800d5;

        public static int widget_title = 0x7f0800d6;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 0x7f0b001c;

        public static int widget_configure = 0x7f0b002d;

        public static int widget_configure_row = 0x7f0b002e;

        public static int widget_item_project = 0x7f0b002f;

        public static int widget_item_row = 0x7f0b0030;

        public static int widget_item_todo = 0x7f0b0031;

        public static int widget_list = 0x7f0b0032;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0d001c;

        public static int custom_url_scheme = 0x7f0d0024;

        public static int package_name = 0x7f0d0026;

        public static int title_activity_main = 0x7f0d0029;

        public static int widget_configure_empty = 0x7f0d002a;

        public static int widget_configure_open = 0x7f0d002b;

        public static int widget_configure_project_empty = 0x7f0d002c;

        public static int widget_configure_project_title = 0x7f0d002d;

        public static int widget_configure_title = 0x7f0d002e;

        public static int widget_latest_description = 0x7f0d002f;

        public static int widget_latest_label = 0x7f0d0030;

        public static int widget_projects_description = 0x7f0d0031;

        public static int widget_projects_label = 0x7f0d0032;

        public static int widget_tasks_description = 0x7f0d0033;

        public static int widget_tasks_label = 0x7f0d0034;

        public static int widget_todo_description = 0x7f0d0035;

        public static int widget_todo_label = 0x7f0d0036;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 0x7f0e0005;

        public static int AppTheme_NoActionBar = 0x7f0e0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {

        private xml() {}

        public static int config = 0x7f100000;

        public static int file_paths = 0x7f100001;

        public static int widget_latest_info = 0x7f100002;

        public static int widget_projects_info = 0x7f100003;

        public static int widget_tasks_info = 0x7f100004;

        public static int widget_todo_info = 0x7f100005;
    }
}
