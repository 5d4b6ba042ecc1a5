package cn.eldevan.quizguard.demo;

/** Minimal resource references kept source-visible. */
public final class R {
    public static final class drawable {
        public static final int ic_guard = 0x7f010001;
        public static final int book_sprout = 0x7f010000;
        public static final int parent_lock = 0x7f010002;
    }

    public static final class string {
        public static final int service_description = 0x7f020000;
    }

    public static final class xml {
        public static final int accessibility_service = 0x7f030000;
    }
}
