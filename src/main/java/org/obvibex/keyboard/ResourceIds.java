/*
 * Maps names to int constants held in the nested Id class, which other code reads as
 * ResourceIds.Id.NAME; nothing here runs, and no state changes after class initialization. The 373
 * values run without gaps from 2131165184 to 2131165556, rising by one per field, and the fields
 * appear in ASCII order of their names. As a result, a field's value minus the first value equals
 * its position in the list. Each field is a static final int with a literal initializer, so Java
 * treats it as a compile-time constant.
 */
package org.obvibex.keyboard;

/**
 * Outer holder whose only member is the Id class; it declares no fields or methods of its own.
 * Being final, it cannot be subclassed, so the constants are always reached through this exact
 * path.
 */
public final class ResourceIds {
	/**
	 * Static nested class, so ResourceIds.Id.ALT and the rest are read without any instance of
	 * ResourceIds. Every member is a public static final int literal, so Java inlines each one
	 * into the classes that use it. If a value here changes but those classes are not recompiled,
	 * they keep the old number. The values are distinct, so they can serve together as case labels
	 * in one switch; giving two fields the same number would make such a switch fail to compile
	 * with a duplicate label.
	 */
	public static final class Id {
		/**
		 * First and smallest value. Each later field is this value plus its zero-based position.
		 * For example, AchievementsList is the fourteenth field, at position 13, so its value is
		 * 2131165184 + 13 = 2131165197. To keep that rule when adding a name in sorted order,
		 * every value after the insertion point would have to rise by one.
		 */
		public static final int ALT = 2131165184;
		public static final int AboutPro = 2131165185;
		public static final int AccFinished = 2131165186;
		public static final int AccProgress = 2131165187;
		public static final int AccReward = 2131165188;
		public static final int AchievementAcc = 2131165189;
		public static final int AchievementAngklung = 2131165190;
		public static final int AchievementBell = 2131165191;
		public static final int AchievementDaily10 = 2131165192;
		public static final int AchievementDaily30 = 2131165193;
		public static final int AchievementGuitar = 2131165194;
		public static final int AchievementsBackground = 2131165195;
		public static final int AchievementsLayout = 2131165196;
		/**
		 * Worked check of the position rule: 2131165184 plus offset 13 gives 2131165197. The
		 * neighbours, 2131165196 and 2131165198, sit at offsets 12 and 14.
		 */
		public static final int AchievementsList = 2131165197;
		public static final int AchievementsScrollView = 2131165198;
		public static final int AdvancedButton = 2131165199;
		public static final int AllList = 2131165200;
		public static final int AngklungFinished = 2131165201;
		public static final int AngklungProgress = 2131165202;
		public static final int AngklungReward = 2131165203;
		public static final int AnimationsLayout = 2131165204;
		public static final int BeginnerButton = 2131165205;
		public static final int BellFinished = 2131165206;
		public static final int BellProgress = 2131165207;
		public static final int BellReward = 2131165208;
		/**
		 * Java names are case-sensitive, so BiggerBlack and BiggerWhite here are separate
		 * constants from biggerblackkeys and biggerwhitekeys further down. Each pair holds
		 * different numbers: 2131165209 against 2131165371, and 2131165210 against 2131165372.
		 */
		public static final int BiggerBlack = 2131165209;
		public static final int BiggerWhite = 2131165210;
		public static final int BuyFrame = 2131165211;
		public static final int CTRL = 2131165212;
		public static final int ChangeEmail = 2131165213;
		public static final int ChangeEmailText = 2131165214;
		public static final int ChangePasswordButton = 2131165215;
		public static final int ChangePasswordLayout = 2131165216;
		public static final int ChangeUsername = 2131165217;
		public static final int ChangeUsernameText = 2131165218;
		public static final int ChatContent = 2131165219;
		public static final int ChatFriends = 2131165220;
		public static final int ChatHeadLine = 2131165221;
		public static final int ChatIcons = 2131165222;
		public static final int ChatLayout = 2131165223;
		public static final int ChatMainContent = 2131165224;
		public static final int ChatMore = 2131165225;
		public static final int ChatProfile = 2131165226;
		public static final int ChatRefresh = 2131165227;
		public static final int ChatScrollView = 2131165228;
		public static final int ChatSend = 2131165229;
		public static final int ChatSendText = 2131165230;
		public static final int ChatSettings = 2131165231;
		public static final int ChatSongProgress = 2131165232;
		public static final int ChatWelcome = 2131165233;
		public static final int ChooseLevel = 2131165234;
		public static final int Consume = 2131165235;
		public static final int CountDownLayout = 2131165236;
		public static final int Daily10Finished = 2131165237;
		public static final int Daily10Progress = 2131165238;
		public static final int Daily10Reward = 2131165239;
		public static final int Daily30Finished = 2131165240;
		public static final int Daily30Progress = 2131165241;
		public static final int Daily30Reward = 2131165242;
		public static final int DaysCountLayout = 2131165243;
		public static final int DaysCountText = 2131165244;
		public static final int EmailText = 2131165245;
		public static final int ExampleRow = 2131165246;
		public static final int FUNCTION = 2131165247;
		public static final int Feedback = 2131165248;
		public static final int FinetuneLayout = 2131165249;
		public static final int FinetuneMinus = 2131165250;
		public static final int FinetunePlus = 2131165251;
		public static final int FinetuneText = 2131165252;
		public static final int GoldLayout = 2131165253;
		public static final int GraphicSettings = 2131165254;
		public static final int GuitarFinished = 2131165255;
		public static final int GuitarProgress = 2131165256;
		public static final int GuitarReward = 2131165257;
		public static final int IntermediateButton = 2131165258;
		public static final int KeyCountLayout = 2131165259;
		public static final int KeyCountText = 2131165260;
		public static final int KeyboardWidgetView = 2131165261;
		public static final int KeyboardWindow = 2131165262;
		public static final int LanguageButton = 2131165263;
		public static final int LessonPopup = 2131165264;
		public static final int LessonPopupCancel = 2131165265;
		public static final int LessonPopupHeadline = 2131165266;
		public static final int LessonPopupListen = 2131165267;
		public static final int LessonPopupProceed = 2131165268;
		public static final int LessonPopupTeacher = 2131165269;
		public static final int LessonPopupText = 2131165270;
		public static final int LessonPopupTryAgain = 2131165271;
		public static final int LessonPopupYay = 2131165272;
		public static final int LessonProgress = 2131165273;
		public static final int LessonProgressText = 2131165274;
		public static final int LessonScrollView = 2131165275;
		public static final int LessonsHeadLine = 2131165276;
		public static final int LessonsLayout = 2131165277;
		public static final int LessonsList = 2131165278;
		public static final int LessonsTeacher = 2131165279;
		public static final int LessonsWelcome = 2131165280;
		public static final int LoadingProgress = 2131165281;
		public static final int LoadingText = 2131165282;
		public static final int LoopModeLayout = 2131165283;
		public static final int META = 2131165284;
		public static final int MainBackground = 2131165285;
		public static final int MainLayout = 2131165286;
		public static final int MetronomText = 2131165287;
		/**
		 * Sorting is by character code, not alphabet. Upper-case 'T' (84) comes before lower-case
		 * 'l' (108), so Metronomlayout follows MetronomText and gets 2131165288, one more than
		 * 2131165287.
		 */
		public static final int Metronomlayout = 2131165288;
		public static final int MinutesCountLayout = 2131165289;
		public static final int MinutesCountText = 2131165290;
		public static final int NoteNamesText = 2131165291;
		public static final int PitchBendLayout = 2131165292;
		public static final int PitchBendText = 2131165293;
		/**
		 * Placed before Privacy because 'c' (99) sorts below 'v' (118). That gives it 2131165294,
		 * and Privacy gets 2131165295.
		 */
		public static final int PricacyButton = 2131165294;
		public static final int Privacy = 2131165295;
		public static final int PrivacyText = 2131165296;
		public static final int ProVersion = 2131165297;
		public static final int ProVersionText = 2131165298;
		public static final int RankLayout = 2131165299;
		public static final int RankText = 2131165300;
		public static final int RoomLayout = 2131165301;
		public static final int SHIFT = 2131165302;
		public static final int SYM = 2131165303;
		public static final int Scroller = 2131165304;
		public static final int SettingsBackground = 2131165305;
		public static final int SettingsContent = 2131165306;
		public static final int SettingsDisableCountdown = 2131165307;
		public static final int SettingsLayout = 2131165308;
		public static final int SettingsScrollView = 2131165309;
		public static final int SettingsVersion = 2131165310;
		public static final int ShareImage = 2131165311;
		public static final int ShareSmiley = 2131165312;
		public static final int ShareSong = 2131165313;
		public static final int ShareVoice = 2131165314;
		public static final int ShopBuyPopup = 2131165315;
		public static final int ShopBuyPopupBuy = 2131165316;
		public static final int ShopBuyPopupHeadline = 2131165317;
		public static final int ShopBuyPopupImage = 2131165318;
		public static final int ShopBuyPopupMoreGold = 2131165319;
		public static final int ShopBuyPopupOwned = 2131165320;
		public static final int ShopBuyPopupPrice = 2131165321;
		public static final int ShopGold = 2131165322;
		public static final int ShopGoldPopup = 2131165323;
		public static final int ShopHeadLine = 2131165324;
		public static final int ShopLayout = 2131165325;
		public static final int ShopList = 2131165326;
		public static final int ShopOutOfMemory = 2131165327;
		public static final int ShopScrollView = 2131165328;
		public static final int ShopWelcome = 2131165329;
		public static final int SilentStart = 2131165330;
		public static final int SilentStartLayout = 2131165331;
		public static final int StudioLayout = 2131165332;
		public static final int TransposeLayout = 2131165333;
		public static final int TransposeMinus = 2131165334;
		public static final int TransposePlus = 2131165335;
		public static final int TransposeText = 2131165336;
		public static final int TreasureList = 2131165337;
		public static final int UsernameText = 2131165338;
		public static final int VersionNumber = 2131165339;
		public static final int VolumeKeys = 2131165340;
		/**
		 * The first name starting with a lower-case letter. All upper-case-initial names come
		 * earlier, because 'Z' (90) is below 'a' (97). The value 2131165341 continues the sequence
		 * unbroken from VolumeKeys at 2131165340.
		 */
		public static final int achievementsheadline = 2131165341;
		/**
		 * The digit '0' (48) sorts below the underscore '_' (95), so action0 comes before
		 * action_bar and the other underscore names. Its value is 2131165342.
		 */
		public static final int action0 = 2131165342;
		public static final int action_bar = 2131165343;
		public static final int action_bar_activity_content = 2131165344;
		public static final int action_bar_container = 2131165345;
		public static final int action_bar_root = 2131165346;
		public static final int action_bar_spinner = 2131165347;
		public static final int action_bar_subtitle = 2131165348;
		public static final int action_bar_title = 2131165349;
		public static final int action_container = 2131165350;
		public static final int action_context_bar = 2131165351;
		public static final int action_divider = 2131165352;
		public static final int action_image = 2131165353;
		public static final int action_menu_divider = 2131165354;
		public static final int action_menu_presenter = 2131165355;
		public static final int action_mode_bar = 2131165356;
		public static final int action_mode_bar_stub = 2131165357;
		public static final int action_mode_close_button = 2131165358;
		public static final int action_text = 2131165359;
		/**
		 * Placed after action_text because '_' (95) is below 's' (115) at the seventh character.
		 * It takes 2131165360, following action_text at 2131165359.
		 */
		public static final int actions = 2131165360;
		public static final int activity_chooser_view_content = 2131165361;
		public static final int add = 2131165362;
		public static final int adjust_height = 2131165363;
		public static final int adjust_width = 2131165364;
		public static final int alertTitle = 2131165365;
		public static final int always = 2131165366;
		public static final int animatedkeys = 2131165367;
		public static final int async = 2131165368;
		public static final int auto = 2131165369;
		public static final int beginning = 2131165370;
		public static final int biggerblackkeys = 2131165371;
		public static final int biggerwhitekeys = 2131165372;
		public static final int blocking = 2131165373;
		public static final int bottom = 2131165374;
		public static final int button = 2131165375;
		/**
		 * Names with digits are compared as text, not as numbers. button10 and button11 therefore
		 * come before button2, giving button 2131165375, button10 2131165376, button11 2131165377,
		 * button2 2131165378 and button9 2131165385.
		 */
		public static final int button10 = 2131165376;
		public static final int button11 = 2131165377;
		public static final int button2 = 2131165378;
		public static final int button3 = 2131165379;
		public static final int button4 = 2131165380;
		public static final int button5 = 2131165381;
		public static final int button6 = 2131165382;
		public static final int button7 = 2131165383;
		public static final int button8 = 2131165384;
		public static final int button9 = 2131165385;
		public static final int buttonPanel = 2131165386;
		public static final int cancel_action = 2131165387;
		public static final int chaticons = 2131165388;
		public static final int checkbox = 2131165389;
		public static final int chronometer = 2131165390;
		public static final int collapseActionView = 2131165391;
		public static final int contentPanel = 2131165392;
		public static final int custom = 2131165393;
		public static final int customPanel = 2131165394;
		public static final int dark = 2131165395;
		public static final int decor_content_parent = 2131165396;
		public static final int default_activity_button = 2131165397;
		public static final int disableHome = 2131165398;
		public static final int edit_query = 2131165399;
		public static final int end = 2131165400;
		public static final int end_padder = 2131165401;
		public static final int expand_activities_button = 2131165402;
		public static final int expanded_menu = 2131165403;
		public static final int forever = 2131165404;
		public static final int home = 2131165405;
		public static final int homeAsUp = 2131165406;
		public static final int icon = 2131165407;
		public static final int icon_group = 2131165408;
		public static final int icon_only = 2131165409;
		/**
		 * The digit in id_1 is compared after the underscore, but the order is already fixed at
		 * the second character: 'd' (100) is below 'f' (102). So id_1 and id_2, at 2131165410 and
		 * 2131165411, come before ifRoom at 2131165412.
		 */
		public static final int id_1 = 2131165410;
		public static final int id_2 = 2131165411;
		public static final int ifRoom = 2131165412;
		public static final int image = 2131165413;
		public static final int imageView = 2131165414;
		/**
		 * imageView has gaps in its name suffixes (no 15, 18, 19, 20, 24 or 26 to 28), but the
		 * values do not skip. imageView10 through imageView17 run 2131165415 to 2131165421, and
		 * imageView2 follows at 2131165422. A missing suffix therefore says nothing about a
		 * missing number.
		 */
		public static final int imageView10 = 2131165415;
		public static final int imageView11 = 2131165416;
		public static final int imageView12 = 2131165417;
		public static final int imageView13 = 2131165418;
		public static final int imageView14 = 2131165419;
		public static final int imageView16 = 2131165420;
		public static final int imageView17 = 2131165421;
		public static final int imageView2 = 2131165422;
		public static final int imageView21 = 2131165423;
		public static final int imageView22 = 2131165424;
		public static final int imageView23 = 2131165425;
		public static final int imageView25 = 2131165426;
		public static final int imageView29 = 2131165427;
		public static final int imageView3 = 2131165428;
		public static final int imageView4 = 2131165429;
		public static final int imageView5 = 2131165430;
		public static final int imageView6 = 2131165431;
		public static final int imageView7 = 2131165432;
		public static final int imageView8 = 2131165433;
		public static final int imageView9 = 2131165434;
		public static final int info = 2131165435;
		public static final int italic = 2131165436;
		public static final int leftside = 2131165437;
		public static final int light = 2131165438;
		public static final int line1 = 2131165439;
		public static final int line3 = 2131165440;
		public static final int linearLayout = 2131165441;
		public static final int linearLayout2 = 2131165442;
		public static final int linearLayout3 = 2131165443;
		public static final int linearLayout4 = 2131165444;
		public static final int listMode = 2131165445;
		public static final int list_item = 2131165446;
		public static final int loopmode = 2131165447;
		public static final int marginleft = 2131165448;
		public static final int marginright = 2131165449;
		public static final int media_actions = 2131165450;
		public static final int message = 2131165451;
		public static final int middle = 2131165452;
		public static final int multiply = 2131165453;
		public static final int never = 2131165454;
		public static final int none = 2131165455;
		public static final int normal = 2131165456;
		public static final int notification_background = 2131165457;
		public static final int notification_main_column = 2131165458;
		public static final int notification_main_column_container = 2131165459;
		public static final int parentPanel = 2131165460;
		public static final int platzlinks = 2131165461;
		public static final int progress_circular = 2131165462;
		public static final int progress_horizontal = 2131165463;
		public static final int radio = 2131165464;
		/**
		 * Three similar names are distinct fields with their own values: right_icon 2131165465,
		 * right_side 2131165466 and rightside 2131165467. right_side sorts before rightside
		 * because '_' (95) is below 's' (115).
		 */
		public static final int right_icon = 2131165465;
		public static final int right_side = 2131165466;
		public static final int rightside = 2131165467;
		public static final int room = 2131165468;
		public static final int screen = 2131165469;
		public static final int scrollIndicatorDown = 2131165470;
		public static final int scrollIndicatorUp = 2131165471;
		public static final int scrollView = 2131165472;
		public static final int search_badge = 2131165473;
		public static final int search_bar = 2131165474;
		public static final int search_button = 2131165475;
		public static final int search_close_btn = 2131165476;
		public static final int search_edit_frame = 2131165477;
		public static final int search_go_btn = 2131165478;
		public static final int search_mag_icon = 2131165479;
		public static final int search_plate = 2131165480;
		public static final int search_src_text = 2131165481;
		public static final int search_voice_btn = 2131165482;
		public static final int select_dialog_listview = 2131165483;
		public static final int settingsheadline = 2131165484;
		public static final int shortcut = 2131165485;
		public static final int showCustom = 2131165486;
		public static final int showHome = 2131165487;
		public static final int showTitle = 2131165488;
		public static final int softkeyscheckbox = 2131165489;
		public static final int songprogress = 2131165490;
		public static final int spacer = 2131165491;
		public static final int split_action_bar = 2131165492;
		public static final int src_atop = 2131165493;
		public static final int src_in = 2131165494;
		public static final int src_over = 2131165495;
		public static final int standard = 2131165496;
		public static final int statisticsheadline = 2131165497;
		public static final int status_bar_latest_event_content = 2131165498;
		public static final int submenuarrow = 2131165499;
		public static final int submit_area = 2131165500;
		public static final int tabMode = 2131165501;
		public static final int text = 2131165502;
		public static final int text2 = 2131165503;
		public static final int textSpacerNoButtons = 2131165504;
		public static final int textSpacerNoTitle = 2131165505;
		public static final int textView = 2131165506;
		public static final int textView10 = 2131165507;
		public static final int textView11 = 2131165508;
		public static final int textView12 = 2131165509;
		public static final int textView13 = 2131165510;
		public static final int textView14 = 2131165511;
		public static final int textView15 = 2131165512;
		public static final int textView16 = 2131165513;
		public static final int textView17 = 2131165514;
		public static final int textView18 = 2131165515;
		public static final int textView19 = 2131165516;
		public static final int textView2 = 2131165517;
		public static final int textView20 = 2131165518;
		/**
		 * Text ordering puts textView200 between textView20 and textView21. The three values are
		 * 2131165518, 2131165519 and 2131165520.
		 */
		public static final int textView200 = 2131165519;
		public static final int textView21 = 2131165520;
		public static final int textView25 = 2131165521;
		public static final int textView26 = 2131165522;
		public static final int textView27 = 2131165523;
		public static final int textView29 = 2131165524;
		public static final int textView3 = 2131165525;
		public static final int textView31 = 2131165526;
		public static final int textView32 = 2131165527;
		public static final int textView33 = 2131165528;
		public static final int textView36 = 2131165529;
		public static final int textView38 = 2131165530;
		public static final int textView39 = 2131165531;
		public static final int textView40 = 2131165532;
		public static final int textView41 = 2131165533;
		public static final int textView42 = 2131165534;
		public static final int textView43 = 2131165535;
		public static final int textView44 = 2131165536;
		public static final int textView45 = 2131165537;
		public static final int textView46 = 2131165538;
		public static final int textView5 = 2131165539;
		public static final int textView6 = 2131165540;
		public static final int textView7 = 2131165541;
		public static final int textView8 = 2131165542;
		public static final int textView9 = 2131165543;
		/**
		 * Sorted ahead of time because 'h' (104) is below 'i' (105) at the second character. The
		 * values are 2131165544 here and 2131165545 for time.
		 */
		public static final int thebig = 2131165544;
		public static final int time = 2131165545;
		public static final int title = 2131165546;
		public static final int titleDividerNoCustom = 2131165547;
		public static final int title_template = 2131165548;
		public static final int top = 2131165549;
		public static final int topPanel = 2131165550;
		public static final int uniform = 2131165551;
		public static final int up = 2131165552;
		public static final int useLogo = 2131165553;
		public static final int wide = 2131165554;
		public static final int withText = 2131165555;
		/**
		 * Last and largest value. 2131165556 - 2131165184 = 372, which is one less than the 373
		 * fields, confirming that the run from first to last has no gaps and no repeats. A value
		 * added after this field would continue at 2131165557 without disturbing the existing
		 * numbers.
		 */
		public static final int wrap_content = 2131165556;
	}
}
