/*
 * Manages the app's chosen display language. A fixed table maps keys 0 to 30 to locales and their
 * localized labels. The choice is stored as Locale.toString() under "Language" in the "Settings"
 * preferences, and getSavedLocale reads it back by matching against the table. The sentinel
 * defaultLocale stands for the device language, and each method that applies a locale swaps it for
 * getSystemLocale. wrapContext and setLocale return a context with the chosen configuration: on
 * API 24+ they use createConfigurationContext, and below that they update the existing resources.
 * setLocale also saves the choice and installs the result through ScreenLockUtils.setAppContext.
 */
package com.welsaro.screenlock.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.SparseArray;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlockpaid.R;

import java.util.Locale;

public class LocaleUtil {

    private final static String TAG = "i0";

    /**
     * Sentinel meaning "follow the device"; Locale lowercases the language and uppercases the
     * country, so it is saved as "default_DEFAULT", and lookups compare ignoring case.
     */
    private static final Locale defaultLocale = new Locale("default", "default");

    
	private static final Locale chinaLocale = Locale.CHINA;
	
	private static final Locale taiwanLocale = Locale.TAIWAN;
	
	private static final Locale japaneseLocale = Locale.JAPANESE;
	
	private static final Locale englishLocale = Locale.ENGLISH;
	
	private static final Locale arabicLocale = new Locale("ar", "");
	
	private static final Locale persianLocale = new Locale("fa", "");

	private static final Locale danishLocale = new Locale("da", "");
	
	private static final Locale germanLocale = Locale.GERMAN;
	
	private static final Locale spanishLocale = new Locale("es", "");
	
	private static final Locale frenchLocale = Locale.FRENCH;

	private static final Locale italianLocale = Locale.ITALIAN;

	private static final Locale koreanLocale = Locale.KOREAN;

	private static final Locale hindiLocale = new Locale("hi", "");

	private static final Locale bengaliLocale = new Locale("bn", "");

	private static final Locale teluguLocale = new Locale("te", "");

	private static final Locale portugueseLocale = new Locale("pt", "");

	private static final Locale russianLocale = new Locale("ru", "");

	private static final Locale urduLocale = new Locale("ur", "");

	private static final Locale thaiLocale = new Locale("th", "");

	private static final Locale turkishLocale = new Locale("tr", "");

	private static final Locale vietnameseLocale = new Locale("vi", "");

    private static final Locale indonesianLocale = new Locale("in", "");

    private static final Locale hungarianLocale = new Locale("hu", "");

    private static final Locale greekLocale = new Locale("el", "");

    private static final Locale dutchLocale = new Locale("nl", "");

    private static final Locale norwegianLocale = new Locale("nb", "");

    private static final Locale polishLocale = new Locale("pl", "");

    private static final Locale czechLocale = new Locale("cs", "");

    private static final Locale malayLocale = new Locale("ms", "");

    private static final Locale swedishLocale = new Locale("sv", "");


    /**
     * Pairs a selectable locale with the label shown for it in the language list.
     */
    public static class LocaleEntry {
		
		public Locale locale;
		
		public String displayName;
		
		public LocaleEntry(Locale locale, String displayName) {
			this.locale = locale;
			this.displayName = displayName;
		}
	}

	/**
	 * Returns the label of the table entry whose language and country match the saved choice,
	 * ignoring case; a saved "zh_TW" gives the zh_TW string. Returns the device_language label
	 * when nothing matches, and "" for a null context.
	 */
	public static String getCurrentLanguageName(Context context) {
		if (context == null) {
			return "";
		}
		// Example: device en_US with nothing saved yields en_US, which matches no entry (English
		// is stored without a country), so the device_language label is returned.
		Locale curLocale = getSavedLocale(context, getSystemLocale());

		SparseArray<LocaleEntry> table = buildLocaleTable(context);
		for (int i = 0; i < table.size(); ++i) {
			if (table.valueAt(i).locale.getLanguage().equalsIgnoreCase(curLocale.getLanguage()) &&
			 	table.valueAt(i).locale.getCountry().equalsIgnoreCase(curLocale.getCountry())) {
				return table.valueAt(i).displayName;
			}
		}
		return context.getString(R.string.device_language);
	}

	/**
	 * Only table locales can come back: the stored string is matched against each entry's toString
	 * ignoring case. A missing or unknown value, or any exception, yields the defaultLocale
	 * parameter, which shadows the field.
	 */
	public static Locale getSavedLocale(Context context, Locale defaultLocale) {
		if (context == null) {
			return defaultLocale;
		}
		try {
			SettingsPrefs preferences = new SettingsPrefs(context, "Settings");
			// The fallback's own toString is the default value, so with nothing saved a plain "ja"
			// device locale still resolves to japaneseLocale.
			String lang = preferences.getString("Language", defaultLocale.toString());
			SparseArray<LocaleEntry> table = buildLocaleTable(context);
			for (int i = 0; i < table.size(); ++i) {
				Locale val = table.valueAt(i).locale;
				if (val.toString().equalsIgnoreCase(lang)) {
					return val;
				}
			}
		}
		catch (Exception ex) {
		}
		return defaultLocale;
	}

	/**
	 * Returns the Java display name rather than the table label; the device sentinel, or a locale
	 * not in the table, gives the display name of Locale.getDefault().
	 */
	private static String getLocaleDisplayName(Context context) {
		if (context == null) {
			return "";
		}
		Locale locale = getSavedLocale(context, getSystemLocale());
		if (defaultLocale.getLanguage().equalsIgnoreCase(locale.getLanguage()) &&
			defaultLocale.getCountry().equalsIgnoreCase(locale.getCountry())) {
			return Locale.getDefault().getDisplayName();
		}
		
		SparseArray<LocaleEntry> table = buildLocaleTable(context);
    	for (int i = 0; i < table.size(); ++i) {
 			if (table.valueAt(i).locale.getLanguage().equalsIgnoreCase(locale.getLanguage()) &&
 			 	table.valueAt(i).locale.getCountry().equalsIgnoreCase(locale.getCountry())) {
 				return table.valueAt(i).locale.getDisplayName();
			}
		}
		return Locale.getDefault().getDisplayName();
	}

	/**
	 * Builds a new table on each call, with labels read through the given context so they follow
	 * its current configuration. Key 0 is the device sentinel, and a null context gives an empty
	 * table.
	 */
	public static SparseArray<LocaleEntry> buildLocaleTable(Context context) {
    	SparseArray<LocaleEntry> table = new SparseArray<LocaleEntry>();
    	if (context == null) {
    		return table;
    	}
		table.put(0, new LocaleEntry(defaultLocale, context.getString(R.string.device_language)));
		table.put(1, new LocaleEntry(englishLocale, context.getString(R.string.en)));
		table.put(2, new LocaleEntry(chinaLocale, context.getString(R.string.zh_CN)));		
		table.put(3, new LocaleEntry(taiwanLocale, context.getString(R.string.zh_TW)));
		table.put(4, new LocaleEntry(japaneseLocale, context.getString(R.string.jp)));
		table.put(5, new LocaleEntry(czechLocale, context.getString(R.string.cs)));
		table.put(6, new LocaleEntry(danishLocale, context.getString(R.string.da)));
		table.put(7, new LocaleEntry(germanLocale, context.getString(R.string.de)));
		table.put(8, new LocaleEntry(spanishLocale, context.getString(R.string.es)));
		table.put(9, new LocaleEntry(frenchLocale, context.getString(R.string.fr)));
		table.put(10, new LocaleEntry(indonesianLocale, context.getString(R.string.in)));
		table.put(11, new LocaleEntry(italianLocale, context.getString(R.string.it)));
		table.put(12, new LocaleEntry(hungarianLocale, context.getString(R.string.hu)));
		table.put(13, new LocaleEntry(malayLocale, context.getString(R.string.ms)));
		table.put(14, new LocaleEntry(dutchLocale, context.getString(R.string.nl)));
		table.put(15, new LocaleEntry(norwegianLocale, context.getString(R.string.nb)));
		table.put(16, new LocaleEntry(polishLocale, context.getString(R.string.pl)));
		table.put(17, new LocaleEntry(portugueseLocale, context.getString(R.string.pt)));
		table.put(18, new LocaleEntry(swedishLocale, context.getString(R.string.sv)));
		table.put(19, new LocaleEntry(vietnameseLocale, context.getString(R.string.vi)));
		table.put(20, new LocaleEntry(turkishLocale, context.getString(R.string.tr)));
		table.put(21, new LocaleEntry(greekLocale, context.getString(R.string.el)));
		table.put(22, new LocaleEntry(russianLocale, context.getString(R.string.ru)));
		table.put(23, new LocaleEntry(arabicLocale, context.getString(R.string.ar)));
		table.put(24, new LocaleEntry(persianLocale, context.getString(R.string.fa)));
		table.put(25, new LocaleEntry(urduLocale, context.getString(R.string.ur)));
		table.put(26, new LocaleEntry(thaiLocale, context.getString(R.string.th)));
		table.put(27, new LocaleEntry(koreanLocale, context.getString(R.string.ko)));
		table.put(28, new LocaleEntry(hindiLocale, context.getString(R.string.hi)));
		table.put(29, new LocaleEntry(bengaliLocale, context.getString(R.string.bn)));
		table.put(30, new LocaleEntry(teluguLocale, context.getString(R.string.te)));
		return table;
	}

	/**
	 * Reads the first locale of the system Resources configuration, which follows the device
	 * setting, not the app's Locale.setDefault calls or wrapped contexts.
	 */
	public static Locale getSystemLocale() {
        LocaleListCompat localeList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
		return localeList.get(0);
	}


	/**
	 * Whether the display name of the selected locale starts with a right-to-left character.
	 */
	public static boolean isRtl(Context context) {
		// Only the first character of the display name is checked. The context must be non-null,
		// because a null context yields "" and charAt(0) then throws.
		int directionality = Character.getDirectionality(getLocaleDisplayName(context).charAt(0));
		return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || 
			directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	/**
	 * Builds a context for the saved language; unlike setLocale, it neither saves nor installs the
	 * result.
	 */
	public static Context wrapContext(Context base) {
		Locale locale = getSavedLocale(base, getSystemLocale());
		Context context = null;
		// On API 24+ a new context is created; older versions change the base context's resources
		// in place and return the base itself.
		if (Build.VERSION.SDK_INT >= 24) {
			context = createLocaleContext(base, locale);
		}
		else {
			context = updateResourcesLegacy(base, locale);
		}
		return context;
	}

	private static void saveLocale(Context context, Locale language) {
		if (context == null) {
			return;
		}
		SettingsPrefs preferences = new SettingsPrefs(context, "Settings");
		preferences.putString("Language", language.toString());
	}

	/**
	 * Saves first so later getSavedLocale, wrapContext and updateConfiguration calls see the new
	 * choice. The locale should be one from the table, or getSavedLocale will not find it again. A
	 * null context is returned as is.
	 */
	public static Context setLocale(Context context, Locale language) {
		if (context == null) {
			return context;
		}
		saveLocale(context, language);
		Context contextWrapper = null;
		if (Build.VERSION.SDK_INT >= 24) {
			contextWrapper = createLocaleContext(context, language);
		}
		else {
			contextWrapper = updateResourcesLegacy(context, language);
		}
		ScreenLockUtils.setAppContext(contextWrapper);
		return contextWrapper;
	}

	/**
	 * Applies the saved locale, with the sentinel replaced by the system locale, to the
	 * configuration from the context's resources and returns that object for the caller to apply.
	 * It also changes Locale.setDefault.
	 */
	@TargetApi(17)
    public static Configuration updateConfiguration(Context context)
    {
        Locale locale = getSavedLocale(context, getSystemLocale());
        if (defaultLocale.getLanguage().equalsIgnoreCase(locale.getLanguage()) &&
			 defaultLocale.getCountry().equalsIgnoreCase(locale.getCountry())) {
        	locale = getSystemLocale();
        }
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        
		config.setLocale(locale);
		// On API 26+ the locale list is set to a one-entry list so that it agrees with setLocale.
		if (Build.VERSION.SDK_INT >= 26) {
			LocaleList localeList = new LocaleList(locale);
			config.setLocales(localeList);
		}
		// Layout direction follows the locale, so Arabic, Persian or Urdu give right-to-left
		// layouts.
		config.setLayoutDirection(locale);
        return config;
    }

	/**
	 * Same steps as updateConfiguration, but for the given locale, and the result is a new context
	 * built from the adjusted configuration.
	 */
	@TargetApi(24)
	private static Context createLocaleContext(Context context, Locale locale) {
		if (defaultLocale.getLanguage().equalsIgnoreCase(locale.getLanguage()) &&
			 defaultLocale.getCountry().equalsIgnoreCase(locale.getCountry())) {
			locale = getSystemLocale();
    	}
		// Changes the process-wide default locale, which default-locale formatting and
		// getLocaleDisplayName's fallback then follow.
		Locale.setDefault(locale);
		Configuration configuration = context.getResources().getConfiguration();
		
		configuration.setLocale(locale);
		if (Build.VERSION.SDK_INT >= 26) {
			LocaleList localeList = new LocaleList(locale);
			configuration.setLocales(localeList);
		}
		configuration.setLayoutDirection(locale);
		return context.createConfigurationContext(configuration);
	}

	/**
	 * Path below API 24: it pushes the locale into the context's existing Resources and returns
	 * the same context. If Resources is null, that is logged and the context is returned
	 * unchanged, although Locale.setDefault has already run.
	 */
	private static Context updateResourcesLegacy(Context context, Locale language) {
		if (defaultLocale.getLanguage().equalsIgnoreCase(language.getLanguage()) &&
			 defaultLocale.getCountry().equalsIgnoreCase(language.getCountry())) {
			language = getSystemLocale();
    	}
		Locale.setDefault(language);
		Resources resources = context.getResources();
		if (resources == null) {
			Logger.logDebug(TAG, "updateResourcesLegacy resources is null");
			return context;
		}
		Configuration configuration = resources.getConfiguration();
		configuration.locale = language;
		// setLayoutDirection is only available from API 17.
		if (Build.VERSION.SDK_INT >= 17) {
			configuration.setLayoutDirection(language);
		}
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}
}
