package pe.renrorex.printserver;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_button_outline = 2131165263;
        public static int bg_button_primary = 2131165264;
        public static int bg_button_success = 2131165265;
        public static int bg_card = 2131165266;
        public static int bg_input = 2131165267;
        public static int bg_status = 2131165268;
        public static int ic_launcher_foreground = 2131165283;
        public static int ic_notification_renrorex = 2131165284;
        public static int icono_renrorex = 2131165285;

        private drawable() {}
    }

    public static final class id {
        public static int buttonBind = 2131230785;
        public static int buttonCheckUpdate = 2131230786;
        public static int buttonClearBluetooth = 2131230787;
        public static int buttonPrintTest = 2131230789;
        public static int buttonSearchBluetooth = 2131230790;
        public static int buttonStart = 2131230791;
        public static int buttonStop = 2131230792;
        public static int buttonToggleToken = 2131230793;
        public static int inputCode = 2131230823;
        public static int inputServerHost = 2131230824;
        public static int inputToken = 2131230825;
        public static int layoutPairedDevices = 2131230827;
        public static int spinnerProtocol = 2131230870;
        public static int textBluetoothHint = 2131230895;
        public static int textStatus = 2131230898;
        public static int textVersion = 2131230899;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {}
    }
}
