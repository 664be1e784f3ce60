package com.norsavo.phoenixshop.addons.autosell;

import com.norsavo.phoenixshop.addons.AddonsTest;

/** Under the main-class name of the paid official AutoSell add-on (not in the tree), for the add-on gate's test. */
public class AutoSellAddon extends AddonsTest.SampleAddon {
}
