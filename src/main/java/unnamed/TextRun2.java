package unnamed;

final class TextRun2 implements TextContext {
    private String text;
    private Font2 font;
    private short width;
    private static final byte[] BYTE_TABLE;
    private static final short[] SHORT_TABLE;
    private static final int[] INT_TABLE;

    // Unpacks the byte, short and int tables from packed string data.
    static {
        BYTE_TABLE = new byte[1024];
        
        int length = ""
        .length();
        int br = 0;
        
        for (int j = 0; j < length; ++j) {
            int str = ""
            .charAt(j);
            for (int k = 0; k < 2; ++k) {
                BYTE_TABLE[br++] = (byte)str;
                str >>= 8;
            }
        }
        if (br != 1024) {
            throw new RuntimeException();
        }
        SHORT_TABLE = new short[4032];
        
        if (""
        .length() != 4032) {
            throw new RuntimeException();
        }
        for (int j = 0; j < 4032; ++j) {
            SHORT_TABLE[j] = (short)""
            .charAt(j);
        }
        INT_TABLE = new int[632];
        int size = ""
        .length();
        int count = 0;
        int pending = 0;
        int high = 0;
        
		for (int i = 0; i < size; ++i) {
            final int n6 = high | ""
            .charAt(i);
            if (++pending == 2) {
                INT_TABLE[count++] = n6;
                high = 0;
                pending = 0;
            }
            else {
                high = n6 << 16;
            }
        }
        if (count != 632) {
            throw new RuntimeException();
        }
    }
    
    public TextRun2(final String text, final Font2 font, final short width) {
        this.text = text;
        this.font = font;
        this.width = width;
    }
    
    public final void setWidth(final short width) {
        this.width = width;
    }
    
    @Override
    public final int getLength() {
        return this.text.length();
    }
    
    @Override
    public final int getLineCount() {
        return this.text.length();
    }
    
    @Override
    public final String getText() {
        return this.text;
    }
    
    @Override
    public final boolean canSplit() {
        return true;
    }
    
    @Override
    public final short draw(final OffsetGraphics offsetGraphics, final short n, final short n2, final Cursor cursor, final TextCursor textCursor, final TextCursor textCursor2, final TextCursor textCursor3, final boolean b, final String s, final boolean b2, final int n3, final TextCursor textCursor4, final int n4) {
        return WrappedTextItem.drawText(offsetGraphics, this, cursor, this.font, n, n2, this.width, textCursor, textCursor2, textCursor3, b, s, n3, textCursor4, n4);
    }
    
    @Override
    public final short[] layout(final short[] array, final HistoryCursor historyCursor) {
        return WrappedTextItem.layoutText(historyCursor, this, array, this.font, this.width);
    }
    
    @Override
    public final void adjust(final short n, final short n2) {
    }
    
    @Override
    public final int getCursor() {
        return 0;
    }
    
    @Override
    public final int indexOf(final String s) {
        return this.text.indexOf(s);
    }
    
    @Override
    public final int find(final String s, final int n, final boolean b, final boolean b2) {
        if (b2) {
            return TextSearch.findBackward(this.text, s, n, b);
        }
        return TextSearch.findForward(this.text, s, n, b);
    }
    
    @Override
    public final int findBreak(final short n, final int n2, final int n3) {
        return findBreak(this.text, this.font, n, n2, n3);
    }
    
    @Override
    public final short measure(final int n, final int n2) {
        return measure(this.text, this.font, n, n2);
    }
    
    @Override
    public final String toString() {
        return "" + this.text + "";
    }
    
    public static int findBreak(final String s, final Font2 font2, final short n, final int n2, final int n3) {
        if (s.length() == 0) {
            return 0;
        }
        final String substring = s.substring(n2, n3 + 1);
        int n4 = 0;
        short n5 = 0;
        int n6 = 0;
        for (int length = substring.length(); n6 < length && n4 == 0; ++n6) {
            final int n7 = font2.charWidth(substring.charAt(n6));
            n5 += (short)n7;
            if ((n4 = (n5 >= n ? 1 : 0)) != 0 && n5 - n7 / 2 <= n) {
                ++n6;
            }
        }
        if (n4 != 0) {
            return n6 - 1;
        }
        return -1;
    }
    
    public static short measure(final String s, final Font2 font2, final int n, final int n2) {
        if (s.length() == 0) {
            return 0;
        }
        return (short)font2.stringWidth(s.substring(n, n2 + 1));
    }
}
