package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Regions of the charts: the whole world ("xx"), the five continents and every ISO 3166 country
 * (lower-case codes, names in the device language, sorted by name), each with its flag. Also the
 * device's country and language, and whether the device language is written right to left.
 */
public class CountryLookup {

	/**
	 * One region. group is the continent code of a country, and "" for the world and the
	 * continents.
	 */
	public static class FlagInfo {
		public final String   code;
		public final String   name;
		public final String   group;

		FlagInfo(String code, String name, String group) {
			this.code = code;
			this.name = name;
			this.group = group;
		}

		/**
		 * The drawable named flag_<code> (for example flag_de or flag_europe), or 0 when the app
		 * has none.
		 */
		public int getFlagResource(Context context) {
			return context.getResources().getIdentifier("flag_" + code, "drawable", context.getPackageName());
		}
	}

	private static final String[][] CONTINENTS = {
		{"europe", "Europe", "ad al at ax ba be bg by ch cy cz de dk ee es fi fo fr gb gg gi gr hr hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va"},
		{"america", "America", "ag ai ar aw bb bl bm bo bq br bs bz ca cl co cr cu cw dm do ec fk gd gf gl gp gt gy hn ht jm kn ky lc mf mq ms mx ni pa pe pm pr py sr sv sx tc tt um us uy vc ve vg vi"},
		{"asia", "Asia", "ae af am az bd bh bn bt cc cn cx ge hk id il in io iq ir jo jp kg kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy th tj tl tm tr tw uz vn ye"},
		{"africa", "Africa", "ao bf bi bj bw cd cf cg ci cm cv dj dz eg eh er et ga gh gm gn gq gw ke km lr ls ly ma mg ml mr mu mw mz na ne ng re rw sc sd sh sl sn so ss st sz td tg tn tz ug yt za zm zw"},
		{"australia", "Australia", "aq as au bv ck fj fm gs gu hm ki mh mp nc nf nr nu nz pf pg pn pw sb tf tk to tv vu wf ws"}};

	public static final boolean           rightToLeft = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	/** The world first, then the continents, then the countries. */
	public static final ArrayList<FlagInfo>   flags = new ArrayList<>();
	/** The continent of the device locale's country, whose countries the region picker lists. */
	public static String                  currentGroup;

	static {
		flags.add(new FlagInfo("xx", "World", ""));
		ArrayList<FlagInfo> countries = new ArrayList<>();
		for (String[] continent : CONTINENTS) {
			flags.add(new FlagInfo(continent[0], continent[1], ""));
			for (String code : continent[2].split(" "))
				countries.add(new FlagInfo(code, new Locale("", code).getDisplayCountry(), continent[0]));
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(countries, new Comparator<FlagInfo>() {
			public int compare(FlagInfo a, FlagInfo b) {
				return collator.compare(a.name, b.name);
			}
		});
		flags.addAll(countries);
		currentGroup = find(Locale.getDefault().getCountry()).group;
	}

	/**
	 * The region with this code (any case) or this name; the world when there is none.
	 */
	public static FlagInfo find(String codeOrName) {
		for (FlagInfo flag : flags)
			if (flag.code.equalsIgnoreCase(codeOrName) || flag.name.equals(codeOrName))
				return flag;
		return flags.get(0);
	}

	/**
	 * The lower-case country code of the SIM card, or of the device locale without one.
	 */
	public static String getCountryCode(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String code = telephony.getSimCountryIso();
		if (code.isEmpty())
			code = context.getResources().getConfiguration().getLocales().get(0).getCountry();
		return code.toLowerCase(Locale.ROOT);
	}

	/**
	 * The language code of the device locale, for example "de".
	 */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}
}
