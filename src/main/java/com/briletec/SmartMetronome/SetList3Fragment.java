/*
 * Set list 3 page, giving SetListFragment number 3 and this page's layout and view ids.
 */
package com.briletec.SmartMetronome;

public class SetList3Fragment extends SetListFragment {

    public SetList3Fragment() {
        super(3, R.layout.fragment_setlist3, R.id.recyclerSetList3, R.id.recyclerSongListInSetList3, R.id.btnCloseInSetList3);
    }
}
