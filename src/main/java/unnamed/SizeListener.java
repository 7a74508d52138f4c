package unnamed;

/**
 * Receives new dimensions as shorts.
 */
interface SizeListener {

    public void onSizeChanged(final short newWidth,
                              final short newHeight);
    
}
