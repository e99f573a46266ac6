/*
 * Names the hint kinds, with NO_HINT standing for no hint at all.
 */
package com.sytetor.whatsthelyric.model;

public enum HintType {
	SKIP_HINT,
	REVEAL_HINT,
	REMOVE_HINT,
	ROADIE_HINT,
	NO_HINT
}
