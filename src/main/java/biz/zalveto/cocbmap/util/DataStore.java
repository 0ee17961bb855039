package biz.zalveto.cocbmap.util;

import biz.zalveto.cocbmap.object.PhotoItem;

/**
 * Hands a photo to DetailActivity: set by the lists before they start it, cleared when it closes.
 */
public class DataStore {
    public static PhotoItem SEND_ITEM;
}
