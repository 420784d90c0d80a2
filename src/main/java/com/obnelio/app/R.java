package com.obnelio.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099705;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_am = 2131230818;
        public static int ic_launcher_background = 2131230819;
        public static int ic_launcher_foreground = 2131230820;
        public static int ic_stat_am = 2131230821;
        public static int splash = 2131230837;
        public static int widget_fundo = 2131230841;
        public static int widget_icone = 2131230842;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        /** O mosaico de 7 retângulos da atividade ao vivo. */
        public static int notif_vivo = 2131492899;
        public static int widget_amlab = 2131492911;
        private layout() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_amlab_info = 2131820547;
        private xml() {}
    }

    public static final class id {
        public static int w_raiz = 2131296474;
        public static int w_rot = 2131296475;
        public static int w_num = 2131296473;
        public static int w_l1 = 2131296470;
        public static int w_l2 = 2131296471;
        public static int w_l3 = 2131296472;
        public static int w_d1 = 2131296467;
        public static int w_d2 = 2131296468;
        public static int w_d3 = 2131296469;
        public static int w_t1 = 2131296479;
        public static int w_t2 = 2131296480;
        public static int w_t3 = 2131296481;
        public static int w_s1 = 2131296476;
        public static int w_s2 = 2131296477;
        public static int w_s3 = 2131296478;

        // Atividade ao vivo: um retângulo por etapa (1..7).
        public static int v_s1 = 2131296453;
        public static int v_s2 = 2131296454;
        public static int v_s3 = 2131296455;
        public static int v_s4 = 2131296456;
        public static int v_s5 = 2131296457;
        public static int v_s6 = 2131296458;
        public static int v_s7 = 2131296459;
        public static int v_res = 2131296451;
        public static int v_rot = 2131296452;
        public static int v_tit = 2131296460;
        public static int v_ent = 2131296449;
        public static int v_dia = 2131296448;
        public static int v_entlbl = 2131296450;
        private id() {}
    }

    public static final class string {
        public static int custom_url_scheme = 2131623973;
        public static int widget_descricao = 2131623990;
        public static int app_name = 2131623964;
        public static int package_name = 2131623986;
        public static int title_activity_main = 2131623989;
        public static int supabase_anon_key = 2131623991;
        public static int supabase_url = 2131623992;

        private string() {}
    }
}
