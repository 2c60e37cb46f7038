/*
 * Static helpers that turn a stored text-size level into a scale factor or an HTML size tag, and
 * that wrap text in a font-color tag.
 */
package com.ixnoto.widgets.core.base.common;

import android.content.Context;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public abstract class TextStyleUtils 
{
    private static final float[] scales = {1.4f, 1.3f, 1.2f, 1.1f, 1.0f, 0.9f, 0.8f};
    
    public static float getTextScale(Context context, int widgetid, String format) 
    {
        // Stored levels 1 to 7 map to scales 1.4 down to 0.8; level 5 gives index 4 and scale 1.0.
        // The default 0, or any level outside 1 to 7, returns 0.0f.
        int index = PreferenceStore.getInt(context, widgetid, format, 0) - 1;
        if ( index < 0 || index >= scales.length )
        	return 0.0f;
        return scales[index];
    }
    
	public static String wrapInFontColor(String text, int color)
	{
		if ( text == null ) 
			return null;
		// %d writes the colour as a signed decimal int.
		return String.format("<font color='%d'>%s</font>", color, text);
	}

	public static boolean isNormalLevel(int size)
	{
        // Level 5 matches the 1.0 scale, and 0 is the unset default.
        return size == 5 || size == 0;
	}
	
	public static String wrapInSizeTag(String text, int size)
	{
		if ( text == null ) 
			return null;
		
		text = text.replace("\n", "<br />");
        // Levels 6 and up get <small>; every other level that is not normal, including negatives,
        // gets <big>.
        if ( size >= 6 )
        	text = String.format("<small>%s</small>", text);
        else if ( !isNormalLevel(size) )
        	text = String.format("<big>%s</big>", text);
        return text;
	}
}
