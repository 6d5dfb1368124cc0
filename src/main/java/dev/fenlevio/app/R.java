package dev.fenlevio.app;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_fenlevio_action = 0x7f040001;
        public static int ic_fenlevio_notif = 0x7f040002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class xml {
        private xml() {}

        public static int authenticator = 0x7f0c0000;
        public static int contacts = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        public static int syncadapter = 0x7f0c0003;
    }

    public static final class style {
        private style() {}

        public static int Theme_Fenlevio = 0x7f0a000a;
    }
}
