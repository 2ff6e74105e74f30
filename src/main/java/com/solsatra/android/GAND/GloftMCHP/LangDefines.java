/*
 * Holds the installer's three-letter language codes and their integer language indices, paired by
 * the names of the constants.
 */
package com.solsatra.android.GAND.GloftMCHP;

public class LangDefines
{
	static final String LANG_EN_STR = "eng";
	static final String LANG_FR_STR = "fra";
	static final String LANG_DE_STR = "deu";
	static final String LANG_SP_STR = "spa";
	static final String LANG_IT_STR = "ita";
	static final String LANG_JP_STR = "jpn";
	static final String LANG_RU_STR = "rus";
	static final String LANG_BR_STR = "bra"; // pt-Br = bra code
	static final String LANG_PT_STR = "por";

	/**
	 * Each index constant matches by name a code string above.
	 */
	static final int LANG_EN_IDX = 0;
	static final int LANG_FR_IDX = 1;
	static final int LANG_DE_IDX = 2;
	static final int LANG_SP_IDX = 3;
	static final int LANG_IT_IDX = 4;
	static final int LANG_JP_IDX = 5;
	static final int LANG_RU_IDX = 6;
	static final int LANG_BR_IDX = 7;
	static final int LANG_PT_IDX = 7;
}
