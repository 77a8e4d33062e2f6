/*
 * Set list 1 page, giving SetListFragment number 1 and this page's layout and view ids.
 */
package com.briletec.SmartMetronome;

public class SetList1Fragment extends SetListFragment {

    public SetList1Fragment() {
        super(1, R.layout.fragment_setlist1, R.id.recyclerSetList1, R.id.recyclerSongListInSetList1, R.id.btnCloseInSetList1);
    }
}
