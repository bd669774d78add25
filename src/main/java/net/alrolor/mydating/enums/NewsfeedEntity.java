package net.alrolor.mydating.enums;

/** Feed entry types; the ordinal is the number the server sends as an entry's "type". */
public enum NewsfeedEntity {
	/**
	 * Order is the contract: reordering remaps the server's type numbers.
	 */
	blog_post_add, friend_add, event_add, group_join, forum_add_topic, photo_upload
}
