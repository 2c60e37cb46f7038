/*
 * Runs on the handler's thread and moves the loaded accounts into the selector's adapter. It then
 * makes sure a default entry exists, selects the only entry if there is just one, refreshes the
 * adapter and shows the selector.
 */
package com.ixnoto.widgets.core.bookmarks;

import java.util.ArrayList;
import java.util.Iterator;

class AccountListUpdater implements Runnable {

    private final ArrayList accounts;
    final AccountListLoader owner;

    AccountListUpdater(AccountListLoader owner, ArrayList accounts) {
        this.owner = owner;
        this.accounts = accounts;
    }

    @Override
    public void run() {
        boolean hasDefault = false;
        for (Iterator iterator = accounts.iterator(); iterator.hasNext();) {
            AccountEntry account = (AccountEntry) iterator.next();
            if (!hasDefault && account.isDefault()) {
                hasDefault = true;
            }
            owner.selector.adapter.add(account);
        }
        // With no default among the loaded accounts, a nameless entry with root id 1 is appended.
        // That entry reports itself as default.
        if (!hasDefault) {
            AccountEntry defaultEntry = new AccountEntry("", "", 1);
            owner.selector.adapter.add(defaultEntry);
        }
        // The count covers the whole adapter. For example, if no accounts load, only the local
        // entry is present, and it is selected automatically.
        if (owner.selector.adapter.getCount() == 1) {
            owner.selector.selectAccount(owner.selector.adapter.getItem(0));
        }
        owner.selector.adapter.notifyDataSetChanged();
        owner.selector.setVisible(true);
    }
}
