/*
 * Set list 2 page, giving SetListFragment number 2 and this page's layout and view ids.
 */
package com.briletec.SmartMetronome;

public class SetList2Fragment extends SetListFragment {

    public SetList2Fragment() {
        super(2, R.layout.fragment_setlist2, R.id.recyclerSetList2, R.id.recyclerSongListInSetList2, R.id.btnCloseInSetList2);
    }
}
