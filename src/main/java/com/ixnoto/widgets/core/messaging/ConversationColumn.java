/*
 * Names the columns of a conversation row, one constant each.
 */
package com.ixnoto.widgets.core.messaging;

enum ConversationColumn {
    _id, recipient_ids, date, snippet, snippet_cs, message_count, read
}
