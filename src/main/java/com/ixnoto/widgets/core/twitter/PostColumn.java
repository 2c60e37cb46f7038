/*
 * Column names for cached posts; TwitterDatabaseHelper builds its table from these constants'
 * name().
 */
package com.ixnoto.widgets.core.twitter;

public enum PostColumn
{
	_ID, _TYPE, POST_ID, SENDER_ID, SENDER_NAME, RETWEET_POST_ID, RETWEET_SENDER_ID, RETWEET_SENDER_NAME, FROM_PIC, SOURCE, MESSAGE, TIME, BACKGROUND_URI, LIST_SEPARATOR_URI
}
