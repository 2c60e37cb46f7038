package com.ixnoto.widgets.core.messaging;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * A message cursor that looks up the indices of the message columns on
 * creation.
 */
public final class MessageCursor extends BaseMessageCursor {

    /**
     * The cursor column indices for particular items from the message query
     * Populated on construction below.
     */
    private int idColumn;

    private int subjectColumn;
    private int snippetColumn;
    private int fromAddressColumn;
    private int toAddressesColumn;
    private int ccAddressesColumn;
    private int bccAddressesColumn;
    private int replyToAddressesColumn;
    private int dateSentMsColumn;
    private int dateReceivedMsColumn;
    private int listInfoColumn;
    private int personalLevelColumn;
    private int bodyColumn;
    private int bodyEmbedsExternalResourcesColumn;
    private int labelIdsColumn;
    private int joinedAttachmentInfosColumn;
    private int errorColumn;

    /** The column of the conversation id. */
    private int conversationColumn;

    private ContentResolver resolver;
    private TextUtils.StringSplitter splitter = ContactInfo.newAddressSplitter();

    long timestamp;
    boolean dirty;

    /**
     * Construct a new message cursor around a dataset.
     */
    public MessageCursor(ContactInfo contactInfo,
            ContentResolver resolver, String selection, Cursor cursor) {
        // Java requires super() to run first, so the base class receives the cursor before the
        // null check below.
        super(selection, cursor);

        // A null cursor.
        if (cursor == null)
            throw new IllegalArgumentException(
                    "null cursor passed to MessageCursor()");
        this.resolver = resolver;
        // Column indices from the query
        idColumn = cursor().getColumnIndexOrThrow("_id");
        conversationColumn = cursor().getColumnIndexOrThrow("conversation");
        subjectColumn = cursor().getColumnIndexOrThrow("subject");
        snippetColumn = cursor().getColumnIndexOrThrow("snippet");
        fromAddressColumn = cursor().getColumnIndexOrThrow("fromAddress");
        toAddressesColumn = cursor().getColumnIndexOrThrow("toAddresses");
        ccAddressesColumn = cursor().getColumnIndexOrThrow("ccAddresses");
        bccAddressesColumn = cursor().getColumnIndexOrThrow("bccAddresses");
        replyToAddressesColumn = cursor().getColumnIndexOrThrow("replyToAddresses");
        dateSentMsColumn = cursor().getColumnIndexOrThrow("dateSentMs");
        dateReceivedMsColumn = cursor().getColumnIndexOrThrow("dateReceivedMs");
        listInfoColumn = cursor().getColumnIndexOrThrow("listInfo");
        personalLevelColumn = cursor().getColumnIndexOrThrow("personalLevel");
        bodyColumn = cursor().getColumnIndexOrThrow("body");
        bodyEmbedsExternalResourcesColumn = cursor()
                .getColumnIndexOrThrow("bodyEmbedsExternalResources");
        labelIdsColumn = cursor().getColumnIndexOrThrow("labelIds");
        joinedAttachmentInfosColumn = cursor().getColumnIndexOrThrow("joinedAttachmentInfos");
        errorColumn = cursor().getColumnIndexOrThrow("error");

        timestamp = 0;
        dirty = false;
    }

    /**
     * Return the addresses split from the cached value of the given name if
     * there is one, else from the given column.
     */
    private String[] getAddressList(final String name, final int column) {
        // A cached value under the name takes precedence over the column. TextUtils.split treats
        // the separator as a regular expression and returns an empty array for an empty string.
        String[] data = TextUtils.split((getCachedValues().containsKey(name) ? (String) getCachedValues()
                .get(name) : getString(column)), ContactInfo.addressSeparator);
        return data;
    }

    @Override
    protected void release() {
        super.release();
    }

    /**
     * Returns the raw from-address text, unsplit, unlike getToAddresses.
     */
    public String getSender() {
        return getString(fromAddressColumn);
    }

    /**
     * Return the list of TO addresses for this message.
     * 
     * @return The 'to' addresses of this message.
     */
    public String[] getToAddresses() {
        // The cache key is the column name, so a cached override uses that same name.
        return getAddressList("toAddresses", toAddressesColumn);
    }

}
