package ch.feller.common.utils.language;

import android.content.Context;

public class LanguageUtils {

	/**
	 * Return the two-letter language code of the current locale, limited to the supported languages
	 * 
	 * @param context
	 * @return
	 */
	public static String getLocaleWithTwoLetters( Context context ) {
		// The language code must have at least two letters, because substring throws for a shorter
		// one.
		String locale = context.getResources().getConfiguration().locale.getLanguage().substring( 0, 2 );

		return LanguageUtils.filterLocaleSupport( locale );
	}
	
	/**
	 * Filter locale's which are not supported, switch to correct fallback language
	 * 
	 * @param locale
	 * @return
	 */
	private static String filterLocaleSupport( String locale ) {
		// Anything other than fr, de or it falls back to English.
		String newLocale = "en";
		
		if( locale.equals( "fr" ) || locale.equals( "de" ) || locale.equals( "it" )) {
			newLocale = locale;
		}
		
		return newLocale;
	}
}
