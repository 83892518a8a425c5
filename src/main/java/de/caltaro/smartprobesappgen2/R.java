package de.caltaro.smartprobesappgen2;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030004;
        public static int qt_libs = 0x7f030005;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int pdfViewerSystemBarBackground = 0x7f060054;
        public static int purple_200 = 0x7f06005d;
        public static int purple_500 = 0x7f06005e;
        public static int purple_700 = 0x7f06005f;
        public static int teal_200 = 0x7f06006c;
        public static int teal_700 = 0x7f06006d;
        public static int testo_background = 0x7f06006e;
        public static int testo_orange = 0x7f06006f;
        public static int white = 0x7f060072;
    }

    public static final class drawable {
        private drawable() {}

        public static int barcode_backbutton_background = 0x7f08004f;
        public static int barcode_lamp_off = 0x7f080050;
        public static int barcode_lamp_on = 0x7f080051;
        public static int barcode_navigation_back = 0x7f080052;
        public static int exportorange = 0x7f080077;
        public static int ic_launcher = 0x7f080080;
        public static int ic_share_white = 0x7f080081;
        public static int ic_testo = 0x7f080082;
        public static int lastmenu = 0x7f080083;
        public static int push_icon = 0x7f08009a;
        public static int splashimage = 0x7f08009f;
    }

    public static final class id {
        private id() {}

        public static int btnBack = 0x7f090045;
        public static int btnBarcodeBack = 0x7f090046;
        public static int btnBarcodeFlash = 0x7f090047;
        public static int btnExport = 0x7f090048;
        public static int camera_view = 0x7f09004a;
        public static int image = 0x7f090076;
        public static int pdfView = 0x7f09008d;
        public static int share = 0x7f0900b1;
        public static int title = 0x7f0900d8;
        public static int txtBarcodeHeader = 0x7f0900de;
    }

    public static final class layout {
        private layout() {}

        public static int barcode_activity = 0x7f0c001e;
        public static int image = 0x7f0c0020;
        public static int pdf = 0x7f0c0029;
        public static int pdf_viewer_layout = 0x7f0c002a;
    }

    public static final class menu {
        private menu() {}

        public static int pdf_viewer_menu = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int bundle_local_qt_libs = 0x7f0f001c;
        public static int default_web_client_id = 0x7f0f003e;
        public static int fatal_error_msg = 0x7f0f003f;
        public static int firebase_database_url = 0x7f0f0041;
        public static int gcm_defaultSenderId = 0x7f0f0042;
        public static int google_api_key = 0x7f0f0043;
        public static int google_app_id = 0x7f0f0044;
        public static int google_crash_reporting_api_key = 0x7f0f0045;
        public static int google_storage_bucket = 0x7f0f0046;
        public static int project_id = 0x7f0f0061;
        public static int static_init_classes = 0x7f0f0063;
        public static int system_libs_prefix = 0x7f0f0065;
        public static int use_local_qt_libs = 0x7f0f0066;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int ClimatePdfViewerTheme = 0x7f1000a2;
        public static int NormalTheme = 0x7f1000a8;
        public static int SmartProbesPdfViewerTheme = 0x7f1000c4;
        public static int Theme_App_Starting = 0x7f1000fd;
    }

    public static final class xml {
        private xml() {}

        public static int accessory_filter = 0x7f120000;
        public static int provider_paths = 0x7f120007;
        public static int qtprovider_paths = 0x7f120008;
    }
}
