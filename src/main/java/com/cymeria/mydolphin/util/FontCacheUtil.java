/*
 * Loads typefaces from app assets by file name and keeps up to 17 of them in a shared LRU cache.
 */
package com.cymeria.mydolphin.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.LruCache;

public class FontCacheUtil
{
	// Cache for storing already loaded fonts
	private static LruCache<String, Typeface> sFontCache = new LruCache<>(17);
	
	public static Typeface getTypeface(String fontName, Context context)
	{
		Typeface result = sFontCache.get(fontName);
		
		if( result == null )
		{
			try
			{
				result = Typeface.createFromAsset(context.getAssets(), String.format("%s", fontName));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure the method returns null and caches nothing, so the next call with
				// that name tries the asset again.
				return null;
			}
			
			sFontCache.put(fontName, result);
		}
		return result;
	}
}
