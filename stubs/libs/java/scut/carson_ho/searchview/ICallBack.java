package scut.carson_ho.searchview;

/**
 * Stand-in (carson_ho SearchView library): called with the keyword when the user searches.
 */
public interface ICallBack {
    void SearchAciton(String string);
}
