package scut.carson_ho.searchview;

/**
 * Stand-in (carson_ho SearchView library): called when the user presses the back button.
 */
public interface bCallBack {
    void BackAciton();
}
