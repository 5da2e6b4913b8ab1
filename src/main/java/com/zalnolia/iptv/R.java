package com.zalnolia.iptv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131099673;

        public static int accent_dark = 2131099674;

        public static int black = 2131099683;

        public static int ic_launcher_background = 2131099754;

        public static int text_selector_temporada = 2131100432;

        public static int white = 2131100435;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_banner = 2131230839;

        public static int banner = 2131230842;

        public static int bg_badge_novo = 2131230843;

        public static int bg_button_circle = 2131230844;

        public static int bg_button_modern = 2131230845;

        public static int bg_button_top = 2131230846;

        public static int bg_dialog_custom = 2131230847;

        public static int bg_gradient_bottom = 2131230848;

        public static int bg_gradient_info = 2131230849;

        public static int bg_info_box = 2131230850;

        public static int bg_main_gradient = 2131230851;

        public static int bg_parental_btn_primary = 2131230852;

        public static int bg_parental_btn_secondary = 2131230853;

        public static int bg_parental_button_selector = 2131230854;

        public static int bg_parental_card = 2131230855;

        public static int bg_parental_input = 2131230856;

        public static int ic_circle_blue = 2131230956;

        public static int ic_home_canais = 2131230959;

        public static int ic_home_filmes = 2131230960;

        public static int ic_home_series = 2131230961;

        public static int ic_premium_movie = 2131230970;

        public static int ic_premium_series = 2131230971;

        public static int ic_premium_tv = 2131230972;

        public static int j_live_f = 2131230975;

        public static int j_live_nf = 2131230976;

        public static int j_movies_f = 2131230977;

        public static int j_movies_nf = 2131230978;

        public static int j_series_f = 2131230979;

        public static int j_series_nf = 2131230980;

        public static int j_settings_f = 2131230981;

        public static int j_settings_nf = 2131230982;

        public static int logo = 2131230983;

        public static int logo_round = 2131230984;

        public static int placeholder_capa = 2131231057;

        public static int placeholder_episode = 2131231058;

        public static int progress_modern = 2131231059;

        public static int selector_barra_progresso = 2131231060;

        public static int selector_card_border = 2131231061;

        public static int selector_card_home = 2131231062;

        public static int selector_card_indicator = 2131231063;

        public static int selector_episodio = 2131231064;

        public static int selector_foco = 2131231065;

        public static int selector_foco_botao = 2131231066;

        public static int selector_foco_canal_lista = 2131231067;

        public static int selector_foco_categoria = 2131231068;

        public static int selector_foco_item = 2131231069;

        public static int selector_icon_ajustes = 2131231070;

        public static int selector_icon_canais = 2131231071;

        public static int selector_icon_filmes = 2131231072;

        public static int selector_icon_series = 2131231073;

        public static int selector_item_grid = 2131231074;

        public static int selector_player_control = 2131231075;

        public static int selector_temporada = 2131231076;
    }

    public static final class id {
        private id() {}

        public static int bottom_bar = 2131361887;

        public static int btnAcessarSenhaParental = 2131361892;

        public static int btnCanais = 2131361893;

        public static int btnCancelarSenhaParental = 2131361894;

        public static int btnConfiguracoes = 2131361895;

        public static int btnContinuarAssistindo = 2131361896;

        public static int btnContinuarFilme = 2131361897;

        public static int btnEscolherEpisodio = 2131361898;

        public static int btnFavoritoFilme = 2131361899;

        public static int btnFavoritoSerie = 2131361900;

        public static int btnFilmes = 2131361901;

        public static int btnLeft = 2131361902;

        public static int btnLimparCacheReiniciar = 2131361903;

        public static int btnLimparHistoricos = 2131361904;

        public static int btnMiddle = 2131361905;

        public static int btnNegative = 2131361906;

        public static int btnOkMensagem = 2131361907;

        public static int btnPesquisar = 2131361908;

        public static int btnPlayFilme = 2131361909;

        public static int btnPlayFilmeContainer = 2131361910;

        public static int btnPositive = 2131361911;

        public static int btnResetSessao = 2131361912;

        public static int btnRight = 2131361913;

        public static int btnSalvarConfig = 2131361914;

        public static int btnSeries = 2131361915;

        public static int btnTrocarLista = 2131361916;

        public static int btn_aspect_ratio = 2131361917;

        public static int btn_audio = 2131361918;

        public static int btn_autoplay_agora = 2131361919;

        public static int btn_diag_ok = 2131361920;

        public static int btn_subtitle = 2131361921;

        public static int buffering_spinner = 2131361922;

        public static int containerBanner = 2131361951;

        public static int containerBannerFilme = 2131361952;

        public static int containerDireito = 2131361953;

        public static int containerInfo = 2131361954;

        public static int containerPlayer = 2131361955;

        public static int contentFilmeInfo = 2131361957;

        public static int contentSerieInfo = 2131361959;

        public static int dialogMessage = 2131361982;

        public static int dialogTitle = 2131361983;

        public static int editBuscaConteudo = 2131362006;

        public static int editSenhaAtual = 2131362007;

        public static int editSenhaNova = 2131362008;

        public static int edtSenhaParental = 2131362011;

        public static int footerLayout = 2131362088;

        public static int fullscreen_overlay = 2131362093;

        public static int groupFormato = 2131362100;

        public static int groupPlayer = 2131362101;

        public static int guidelineInfoFilme = 2131362105;

        public static int guidelineInfoSerie = 2131362106;

        public static int guidelineInterna = 2131362107;

        public static int imgBackgroundSerie = 2131362121;

        public static int imgCanal = 2131362122;

        public static int imgCanalOffline = 2131362123;

        public static int imgCapaCanalGrid = 2131362124;

        public static int imgCapaContinuar = 2131362125;

        public static int imgCapaFilmeInfo = 2131362126;

        public static int imgEpiThumb = 2131362127;

        public static int imgFavorito = 2131362128;

        public static int imgFavoritoGrid = 2131362129;

        public static int imgFavoritoIcon = 2131362130;

        public static int imgFavoritoIconFilme = 2131362131;

        public static int imgFavoritoLista = 2131362132;

        public static int imgIconCanais = 2131362133;

        public static int imgIconFilmes = 2131362134;

        public static int imgIconSeries = 2131362135;

        public static int imgLogoApp = 2131362136;

        public static int imgLogoCanal = 2131362137;

        public static int imgPlayingGrid = 2131362138;

        public static int imgPlayingLista = 2131362139;

        public static int layoutAtivacao = 2131362153;

        public static int layoutConteudoPrincipal = 2131362154;

        public static int layoutInfoTopo = 2131362155;

        public static int layoutListaCanais = 2131362156;

        public static int layoutListasEpisodios = 2131362157;

        public static int layoutProgressoGeral = 2131362158;

        public static int layout_erro = 2131362159;

        public static int live_info_container = 2131362168;

        public static int live_options_container = 2131362169;

        public static int loading = 2131362170;

        public static int loadingFilmes = 2131362171;

        public static int loadingFilmesCat = 2131362172;

        public static int loadingGrid = 2131362173;

        public static int loading_player = 2131362174;

        public static int main_root_layout = 2131362176;

        public static int placeholderPlayer = 2131362289;

        public static int playerPreview = 2131362290;

        public static int player_view = 2131362291;

        public static int progressCarregandoCanal = 2131362296;

        public static int progressEpisodio = 2131362297;

        public static int progressFilme = 2131362298;

        public static int progressItem = 2131362299;

        public static int progressSerieGeral = 2131362300;

        public static int progress_diag = 2131362302;

        public static int progress_live_epg = 2131362304;

        public static int radioExo = 2131362306;

        public static int radioHls = 2131362307;

        public static int radioMx = 2131362308;

        public static int radioTs = 2131362309;

        public static int radioVlc = 2131362310;

        public static int ratingFilme = 2131362311;

        public static int ratingSerie = 2131362312;

        public static int recyclerCanais = 2131362315;

        public static int recyclerCategorias = 2131362316;

        public static int recyclerCategoriasFilmes = 2131362317;

        public static int recyclerEpisodios = 2131362318;

        public static int recyclerFilmes = 2131362319;

        public static int recyclerTemporadas = 2131362320;

        public static int root_diag_overlay = 2131362327;

        public static int topBar = 2131362431;

        public static int tvConteudoMensagem = 2131362445;

        public static int tvDataMensagem = 2131362446;

        public static int tvIconeMensagem = 2131362447;

        public static int tvNomeServidor = 2131362448;

        public static int tvTituloMensagem = 2131362449;

        public static int txtAnoFilme = 2131362450;

        public static int txtAnoSerie = 2131362451;

        public static int txtAvisoVazio = 2131362452;

        public static int txtBadgeNovo = 2131362453;

        public static int txtCanalOffline = 2131362454;

        public static int txtCategoriaFilme = 2131362455;

        public static int txtCodigoAtivacao = 2131362456;

        public static int txtDadosTecnicos = 2131362457;

        public static int txtEmojiSaida = 2131362458;

        public static int txtEpgAtual = 2131362459;

        public static int txtEpiSinopse = 2131362460;

        public static int txtGeneroFilme = 2131362461;

        public static int txtGeneroSerie = 2131362462;

        public static int txtImdb = 2131362463;

        public static int txtImdbFilme = 2131362464;

        public static int txtInfoProgresso = 2131362465;

        public static int txtLabelContinuar = 2131362466;

        public static int txtMacInfo = 2131362467;

        public static int txtMensagemSuporte = 2131362468;

        public static int txtNomeCanal = 2131362469;

        public static int txtNomeCanalGrid = 2131362470;

        public static int txtNomeCanalPreview = 2131362471;

        public static int txtNomeCategoria = 2131362472;

        public static int txtNomeSerieTopo = 2131362473;

        public static int txtNomeTemporada = 2131362474;

        public static int txtNotaImdb = 2131362475;

        public static int txtNotaImdbFilme = 2131362476;

        public static int txtNumeroEpi = 2131362477;

        public static int txtSinopseFilme = 2131362478;

        public static int txtSinopseFilmeExpandHint = 2131362479;

        public static int txtSinopseSerie = 2131362480;

        public static int txtSinopseSerieExpandHint = 2131362481;

        public static int txtSmartView = 2131362482;

        public static int txtStatus = 2131362483;

        public static int txtStatusPhilips = 2131362484;

        public static int txtTitulo = 2131362485;

        public static int txtTituloCategoria = 2131362486;

        public static int txtTituloContinuar = 2131362487;

        public static int txtTituloEpisodio = 2131362488;

        public static int txtTituloFilmeInfo = 2131362489;

        public static int txtTituloSidebar = 2131362490;

        public static int txtTituloTemporada = 2131362491;

        public static int txtVencimento = 2131362492;

        public static int txtVersaoApp = 2131362493;

        public static int txt_autoplay_contador = 2131362494;

        public static int txt_autoplay_mensagem = 2131362495;

        public static int txt_diag_percent = 2131362496;

        public static int txt_diag_subtitulo = 2131362497;

        public static int txt_diag_titulo = 2131362498;

        public static int txt_live_program_end = 2131362499;

        public static int txt_live_program_start = 2131362500;

        public static int txt_live_program_title = 2131362501;

        public static int txt_live_resolution = 2131362502;

        public static int txt_mensagem_erro = 2131362503;

        public static int txt_player_titulo = 2131362504;

        public static int txt_vod_remaining = 2131362505;
    }

    public static final class layout {
        private layout() {}

        public static int activity_canais = 2131558428;

        public static int activity_configuracoes = 2131558429;

        public static int activity_filmes = 2131558430;

        public static int activity_filmes_grid = 2131558431;

        public static int activity_info_filmes = 2131558432;

        public static int activity_info_series = 2131558433;

        public static int activity_lista_canais = 2131558434;

        public static int activity_lista_filmes = 2131558435;

        public static int activity_main = 2131558436;

        public static int activity_player = 2131558437;

        public static int activity_splash = 2131558438;

        public static int activity_teste_conexao = 2131558439;

        public static int custom_player_controls = 2131558441;

        public static int dialog_autoplay = 2131558457;

        public static int dialog_custom = 2131558458;

        public static int dialog_custom_3 = 2131558459;

        public static int dialog_exit = 2131558460;

        public static int dialog_mensagem = 2131558461;

        public static int dialog_parental_password = 2131558462;

        public static int item_canal = 2131558476;

        public static int item_canal_grid = 2131558477;

        public static int item_canal_lista = 2131558478;

        public static int item_categoria = 2131558479;

        public static int item_continuar = 2131558480;

        public static int item_episodio = 2131558481;

        public static int item_temporada = 2131558482;

        public static int layout_ativacao = 2131558483;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_FacilPlay = 2131886169;

        public static int ParentalDialogTheme = 2131886423;

        public static int TesteConexaoOverlayTheme = 2131886517;

        public static int Theme_FacilPlay = 2131886671;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int file_paths = 2132017154;

        public static int network_security_config = 2132017155;
    }
}
