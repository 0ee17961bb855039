/*
 * Callback that hands a dialog result to its caller; the search form passes a List of PhotoItem.
 */
package biz.zalveto.cocbmap.dialog;

public interface DialogListener {
    void onReturn(Object result);
}
