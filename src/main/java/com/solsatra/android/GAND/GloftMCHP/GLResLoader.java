/*
 * Looks up game texts by resource id. getString throws Resources.NotFoundException for an id that
 * has no string.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.content.Context;

class GLResLoader
{
	/**
	 * The game's texts are Android string resources, so there is nothing to prepare when the
	 * surface is created.
	 */
	static void init()
	{
	}

	/**
	 * The id is already moved to the language's block by GameInstaller.getLangStringIndex.
	 */
	static String getString(int id, Context context)
	{
		return context.getResources().getString(id);
	}
}
