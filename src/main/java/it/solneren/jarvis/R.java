package it.solneren.jarvis;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int sfondo=0x7f020006;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f080000;
    }
    public static final class style {
        private style() {}

        public static int Tema=0x7f0a0004;
    }
    public static final class xml {
        private xml() {}

        public static int percorsi=0x7f0c0000;
    }
}
