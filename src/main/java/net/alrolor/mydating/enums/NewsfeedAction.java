package net.alrolor.mydating.enums;

/** Child positions in a feed row's like and comment bar. */
public enum NewsfeedAction {
	/**
	 * Ordinal 0; a constant added before it shifts the index.
	 */
	LIKE_BUTTON
}
