/*
 * A callback that receives a new width and height as shorts.
 */
package unnamed;

interface SizeListener {

    public void handlePointerDrag(final short newWidth,
                              final short newHeight);
    
}
