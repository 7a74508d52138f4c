/*
 * Callback given a short value's previous and current state.
 */
package unnamed;

interface ShortPairListener {
    void onPairChanged(short previously, short current);
}
