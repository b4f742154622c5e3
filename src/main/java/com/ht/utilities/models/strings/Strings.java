/*
 * Looks up a localized text by key in the StringBundle resource bundle, choosing only between
 * French and English. A null language falls back to the JVM default locale.
 */
package com.ht.utilities.models.strings;

import java.util.Locale;
import java.util.ResourceBundle;

public class Strings 
{	
	public static String getString(Locale language, String key)
	{
		ResourceBundle bundle = null;
		
		// With no language given, a default of Canadian French, France French or plain French
		// picks French, anything else English. A given language must equal Locale.FRENCH exactly,
		// so Locale.FRANCE passed in gets English.
		if(language == null)
		{
			if(Locale.getDefault().equals(Locale.CANADA_FRENCH))
				bundle = ResourceBundle.getBundle("com.ht.utilities.models.strings.StringBundle", Locale.FRENCH);
			else if(Locale.getDefault().equals(Locale.FRANCE))
				bundle = ResourceBundle.getBundle("com.ht.utilities.models.strings.StringBundle", Locale.FRENCH);
			else if(Locale.getDefault().equals(Locale.FRENCH))
				bundle = ResourceBundle.getBundle("com.ht.utilities.models.strings.StringBundle", Locale.FRENCH);
			else
				bundle = ResourceBundle.getBundle("com.ht.utilities.models.strings.StringBundle", Locale.ENGLISH);
		}
		else if(language.equals(Locale.FRENCH))
			bundle = ResourceBundle.getBundle("com.ht.utilities.models.strings.StringBundle", Locale.FRENCH);
		else
			bundle = ResourceBundle.getBundle("com.ht.utilities.models.strings.StringBundle", Locale.ENGLISH);
		
		// ResourceBundle.getString throws MissingResourceException when the key is absent.
		return bundle.getString(key);	
	}
}
