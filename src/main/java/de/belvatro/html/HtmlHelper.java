/*
 * Converts German umlauts, ß and a set of Latin-1 symbols in a string into named HTML entities and
 * leaves every other character unchanged.
 */
package de.belvatro.html;

public class HtmlHelper {
	public static String mutatedVowelReplace(final String content){
		// Each replaceAll takes a regex, but none of these single characters is a regex
		// metacharacter and no replacement holds $ or a backslash, so every pass is a literal swap
		// over the whole string. The entities are plain ASCII, so no later pass can match text an
		// earlier one produced: "Größe" becomes "Gr&ouml;&szlig;e".
		return content
			.replaceAll("ä", "&auml;")
			.replaceAll("Ä", "&Auml;")
			
			.replaceAll("ö", "&ouml;")
			.replaceAll("Ö", "&Ouml;")
			
			.replaceAll("ü", "&uuml;")
			.replaceAll("Ü", "&Uuml;")
			.replaceAll("ß", "&szlig;"
	      ).replaceAll("¹", "&sup1;"	 
        ).replaceAll("º", "&ordm;"		 
        ).replaceAll("»", "&raquo;"		 
        ).replaceAll("®", "&reg;"		 
        ).replaceAll("°", "&deg;"		 
        ).replaceAll("±", "&plusmn;"	 
        ).replaceAll("²", "&sup2;"		 
        ).replaceAll("³", "&sup3;"		 
        ).replaceAll("´", "&acute;"		 
        ).replaceAll("µ", "&micro;"		 
        ).replaceAll("¡", "&iexcl;"		 
        ).replaceAll("¢", "&cent;"		 
        ).replaceAll("£", "&pound;"		 
        ).replaceAll("¤", "&curren;"	 
        ).replaceAll("¥", "&yen;"		 
        ).replaceAll("¦", "&brvbar;"	 
        ).replaceAll("§", "&sect;"		 
        ).replaceAll("¨", "&uml;"		 
        ).replaceAll("©", "&copy;"		 
        ).replaceAll("ª", "&ordf;"		 
        ).replaceAll("«", "&laquo;"		 
        ).replaceAll("¬", "&not;"		 
	   );
	}
}
