/*
 * Maps player menu results to pause, resume and stop calls on SoundPlayer and AudioPlayer, and
 * provides static helpers that draw and lay out text. drawText paints one string either whole,
 * with an optional background, or character by character when a selection or highlight range
 * applies. On the character path it also moves a shared DocumentCursor forward through the
 * document's components and paragraphs. wrapText splits a string into pieces that fit the line
 * width and reports each piece to a TextPager as an inclusive character range, calling addPage at
 * each line break. It returns the final x and y through the caller's array. findBreakIndex and
 * measureWidth measure substrings by font width.
 */
package unnamed;

// Обработчик команд плейера и вспомогательные методы вывода текста
public final class PlayerCommandHandler
            implements ResultCallback {
        /**
         * Passed to DataAdapter.report when handling a result throws; stays null when the
         * no-argument constructor is used.
         */
        private ScreenManager context;
        
        public PlayerCommandHandler( ScreenManager context ) {
            this.context = context;
        }
        
        /**
         * resultObj is compared by reference (==), so it matches only the exact object returned by
         * Localizer.findKey or the interned "End player" literal, not an equal string built
         * elsewhere. Returns true only when a branch completes; if a player call throws, the
         * Throwable is reported and the result is false.
         */
        public final boolean onResult( Object resultObj ) {
            boolean processed = false;
            
            try {
                if( Localizer.findKey( "PLAYER_PAUSE" ) == resultObj ) {
                    SoundPlayer.pause();
                    AudioPlayer.getInstance().pausePlayback();
                    processed = true;
                } else if( Localizer.findKey( "PLAYER_CONTINUE" ) == resultObj ) {
                    SoundPlayer.resume();
                    AudioPlayer.getInstance().resumePlayback();
                    processed = true;
                } else if( Localizer.findKey( "PLAYER_FINISH" ) == resultObj
                            || "End player" == resultObj ) {
                    SoundPlayer.clearPlayer();
                    // Only the localized finish key calls setSuspended before stop; the "End
                    // player" literal only clears and stops.
                    if( Localizer.findKey( "PLAYER_FINISH" ) == resultObj )
                        AudioPlayer.getInstance().setSuspended();
                    AudioPlayer.getInstance().stop();
                    processed = true;
                }
            } catch( Throwable t ) {
                DataAdapter.report( t, context );
            }
            
            return processed;
        }
    
    PlayerCommandHandler() {
    }
    
    /**
     * Same as the full overload with no highlight range (null start, zero length).
     */
    public static short drawText( GraphicsContext g, Component c, Metrics metrics, TextFont f, short x, short y, short targetW, DocumentCursor cursor, DocumentCursor selectionStart, DocumentCursor selectionEnd, boolean trim, String text, int textColor, int bgColor ) {
        return drawText( g, c, metrics, f, x, y, targetW, cursor, selectionStart, selectionEnd, trim, text, textColor, bgColor, null, 0 );
    }
    
    // Рисует строку: посимвольно при выделении/подсветке, иначе целиком. Возвращает x после текста.
    public static short drawText( GraphicsContext g, Component c, Metrics metrics, TextFont f, short x, short y, short targetW, DocumentCursor cursor, DocumentCursor selectionStart, DocumentCursor selectionEnd, boolean trim, String text, int textColor, int bgColor, DocumentCursor highlightStart, int highlightLen ) {
        // Only LinkText gets the underline at the end; LinkText and AttachmentItem both get the
        // background fill when metrics reports the component as the current element.
        boolean isInet = c instanceof LinkText;
        boolean isGoParent = (c instanceof LinkText) || (c instanceof AttachmentItem);
        
        short verticalSpacing = ( short ) f.getLineHeight();
        
        // Keeps the longest prefix whose width stays strictly below targetW. Example: chars 5 wide
        // and targetW 12 give sums 5, 10, then 15 >= 12 stops the loop, so 2 chars remain.
        if( trim ) {
            // Оставляем только символы, укладывающиеся в targetW
            int w = 0;
            int len = text.length();
            int accW = 0;
            boolean overflow = false;
            while( w < len && !overflow ) {
                accW += f.charWidth( text.charAt( w ) );
                overflow = accW >= targetW;
                if( !overflow ) {
                    w++;
                }
            }
            text = text.substring( 0, w );
        }
        
        // Measured after trimming; used for both the element background and the returned end x.
        int strW = f.stringWidth( text );
        if( isGoParent && metrics.isOnElement( c ) ) {
            g.setColor( 16777109 );
            g.fillRect( x - 1, y, strW + 1, verticalSpacing - 1 );
        }
        
        short yOffset;
        // Subtraction binds tighter than >>, so this is half of (line height minus baseline). For
        // example, line height 14 and baseline 10 give 2; a negative result is clamped to 0.
        if( ( yOffset = ( short ) ( verticalSpacing - f.getBaseline() >> 1 ) ) < 0 )
            yOffset = 0;
        
        // The per-character path runs when a selection has all three cursors set, or when a
        // highlight has a start and a non-zero length; otherwise the string is drawn in one call.
        boolean selectionNeeded = (selectionStart != null && selectionEnd != null && cursor != null) || (highlightStart != null && highlightLen != 0);
        if( selectionNeeded ) {
            boolean firstHighlight = true;
            int highlightOffset = 0;
            short accW = x;
            int len = text.length();
            charLoop:
            for( int left = 0; left < len; left++ ) {
                // highlightOffset is this character's offset from highlightStart. The character is highlighted
                // when 0 <= highlightOffset < highlightLen. The caller's cursor is moved forward one character
                // per drawn character, so it must start at the first character of text and must
                // not be null on this path.
                if( highlightStart != null )
                    highlightOffset = cursor.charOffset - highlightStart.charOffset;
                
                char ch = text.charAt( left );
                short chWidth = ( short ) f.charWidth( ch );
                
                // Leaving this block early skips the highlight and plain branches, so a selected
                // character is never drawn twice and selection takes precedence over highlight.
                drawn: {
                    // Если в выделении
                    if( selectionStart != null && selectionEnd != null ) {
                        // The selection is half-open: a character at selectionStart is included
                        // and one at selectionEnd is not.
                        if( ( selectionStart.isBefore( cursor ) || selectionStart.isSamePosition( cursor ) ) && selectionEnd.isAfter( cursor ) ) {
                            if( firstHighlight ) {
                                g.setColor( 13360633 );
                                g.fillRoundRect( 0, 0, 0, 0, 0, 0 );
                                firstHighlight = false;
                            }
                            
                            g.setColor( 13360633 );
                            g.fillRect( accW, y, chWidth, verticalSpacing );
                            g.setColor( 0 );
                            f.drawChar( g, ch, accW, y + yOffset );
                            break drawn;
                        }
                    }
                    if( highlightStart != null && highlightOffset >= 0 && highlightLen > highlightOffset ) {
                        if( firstHighlight ) {
                            g.setColor( 16775495 );
                            g.fillRoundRect( 0, 0, 0, 0, 0, 0 );
                            firstHighlight = false;
                        }
                        
                        g.setColor( 16775495 );
                        g.fillRect( accW, y, chWidth, verticalSpacing );
                        g.setColor( 0 );
                        f.drawChar( g, ch, accW, y + yOffset );
                    } else {
                        g.setColor( textColor );
                        f.drawChar( g, ch, accW, y + yOffset );
                    }
                }
                accW += chWidth;
                
                // Сдвигаем курсор документа на один символ
                int step = 1;
                Component component;
                if( (component = cursor.getComponent()) != null ) {
                    Paragraph p = cursor.getParagraph();
                    
                    // Advancing onto a component's end offset moves to offset 0 of the next item,
                    // or to the first item of the next paragraph. Example: length 3, offset 2,
                    // step 1 gives 3 >= 3, so step becomes 0 and the cursor lands at offset 0 of
                    // the next component. At the last item of the last paragraph the cursor is
                    // left unchanged.
                    while( cursor.charOffset + step >= component.getLength() ) {
                        if( p.size() <= cursor.itemIndex + 1 ) {
                            if( cursor.document.getParagraphs().size() <= cursor.paragraphIndex + 1 ) {
                                continue charLoop;
                            }
                            ++cursor.paragraphIndex;
                            cursor.itemIndex = 0;
                            p = cursor.getParagraph();
                        } else {
                            ++cursor.itemIndex;
                        }
                        // Must run before component is reassigned and before charOffset is reset,
                        // because it uses the old component's length and offset.
                        step -= component.getLength() - cursor.charOffset;
                        component = cursor.getComponent();
                        cursor.charOffset = 0;
                    }
                    cursor.charOffset += step;
                }
            }
            
        } else {
            // Only this whole-string path paints bgColor; the per-character path ignores it.
            if( bgColor != 16777215 ) {
                g.setColor( bgColor );
                g.fillRect( x, y, f.stringWidth( text ), verticalSpacing );
            }
            g.setColor( textColor );
            f.drawString( g, text, x, y + yOffset, 20 );
        }
        
        short endX = ( short ) ( x + strW );
        
        // The underline sits 2 pixels above the bottom of the line and is skipped for empty text,
        // for example when trimming removed every character.
        if( isInet && text.length() > 0)
        {
            g.setColor( textColor );
            g.drawLine( x, y - 2 + verticalSpacing, endX - 1, y - 2 + verticalSpacing );
        }
        
        return endX;
    }
    
    /**
     * Разбивает строку на куски по ширине строки, передавая их в pager. Возвращает конечные координаты в cursor.
     */
    
    public static short[] wrapText(TextPager pager, Component c, String str, short[] cursor, TextFont font, short collapsedW, boolean returnedFalse) {
        // Ввод.
        
        short x = cursor[0];
        short y = cursor[1];
        
        // Индекс следующего слова
        int index = 0;
        
        int len = str.length();
        
        // Выходные значения
        
        short strWidth = x;
        
        // Empty text still adds one (empty) segment, so the component stays present in pager.
        if (len == 0) {
            // Пустой текст
            pager.addComponent(c, 0, -1);
        } else {
            while (index < len) { // Пока не вышли за границу.
                
                // At the start of the string, a piece that does not fit may be pushed to the next
                // line only when returnedFalse is set; after the first piece this is always
                // allowed.
                boolean canBreakHead = returnedFalse || (index > 0);
                
                // Space left on the current line; after a line break x is 0, so this equals
                // collapsedW.
                short maxWidth = (short) (collapsedW - x);
                
                int nextWord_Begin = index;
                
                // Ищем первый символ, не помещающийся в maxWidth
                int endIndex = nextWord_Begin;
                int pieceWidth = 0;
                boolean overflow = false;
                // pieceWidth includes the first character that does not fit, and nextWord_End is
                // that character's index.
                while (endIndex < len && !overflow) {
                    pieceWidth += font.charWidth(str.charAt(endIndex));
                    overflow = pieceWidth >= maxWidth;
                    if (!overflow) {
                        endIndex++;
                    }
                }
                int nextWord_End = endIndex;
                
                // Откатываемся до ближайшего разделителя
                if (endIndex < len) {
                    // Walks back to the nearest delimiter and keeps it on the current line. If the
                    // overflowing character is itself a delimiter, nothing is removed. Example:
                    // "ab cd", 5 wide per char, maxWidth 12 overflows at the space, so the piece
                    // is "ab " with width 15. With no delimiter found, endIndex ends at
                    // nextWord_Begin - 1.
                    for (; endIndex >= nextWord_Begin
                            && " -.,;:\t".indexOf(str.charAt(endIndex)) == -1; endIndex--) {
                        pieceWidth -= font.charWidth(str.charAt(endIndex));
                    }
                }
                
                // Вычисляем новые значения
                String nextPiece; // Очередной кусок текста.
                // Only reachable when the whole remainder fits, because the back-off runs only
                // when endIndex < len.
                if (endIndex == len) {
                    // Получаем оставшийся текст.
                    nextPiece = str.substring(nextWord_Begin, endIndex);
                    
                } else if (endIndex >= nextWord_Begin) {
                    // Нашли следующее слово.
                    nextPiece = str
                            .substring(nextWord_Begin, endIndex + 1);
                    
                } else if (maxWidth != collapsedW && canBreakHead) {
                    // Переносим на следующую строку
                    nextPiece = "";
                    // A zero width makes the branch below start a new line without consuming any
                    // characters, so the same text is retried with the full collapsedW.
                    pieceWidth = 0;
                    
                } else {
                    // Перенос не помогает, режем слово по ширине.
                    nextPiece = str.substring(nextWord_Begin, Math.max(nextWord_End, nextWord_Begin + 1));
                    pieceWidth = font.stringWidth( nextPiece );
                }
                
                Object[] returnValue = { nextPiece, new Integer( pieceWidth ) };
                
                String segment = ( String ) returnValue[ 0 ];
                int segmentWidth = ( ( Integer ) returnValue[ 1 ] ).intValue();
                int segmentLength = segment.length();
                
                // A non-empty segment that measures 0 wide advances index by one character only,
                // not by segmentLength.
                if( segmentWidth == 0 ) { // Next line.
                    y += font.getLineHeight();
                    x = 0;
                    
                    pager.addPage();
                    
                    if( segmentLength > 0 ) {
                        ++index;
                    }
                    continue;
                }
                
                // Set only for drawn segments, so it is the x just past the last piece and becomes
                // cursor[0].
                strWidth = ( short )( x + segmentWidth );
                
                // The end is inclusive, which is why the empty-text case reports (0, -1).
                pager.addComponent(c, index, index + segmentLength - 1);
                
                // A new line is opened only while text remains, so the last piece leaves the line
                // open for following content.
                if( ( index += segmentLength ) < len ) {
                    // Увеличиваем высоту и идем дальше.
                    y += font.getLineHeight();
                    x = 0;
                    pager.addPage();
                }
            }
        }
        
        // Вывод.
        
        cursor[0] = strWidth;
        // The caller's array is overwritten in place and also returned.
        cursor[1] = y;
        
        return cursor;
    }
    
    /**
     * Scans nextPiece[i..index] and returns the offset within that substring of the first
     * character that goes to the next part, or -1 if the whole substring fits; an empty nextPiece
     * returns 0. A character that crosses w but has at least half its width (integer division)
     * inside w stays on the line. Example: w 10, chars 4 wide: sums 4, 8, 12 reach w at offset 2,
     * and 12 - 2 <= 10, so 3 is returned.
     */
    public static int findBreakIndex( String nextPiece, TextFont font, short w, int i, int index ) {
        
        // если строка пуста
        if (nextPiece.length() == 0)
            return 0;
        String substr = nextPiece.substring( i, index + 1 );
        
        // True если слово переносится.
        boolean tooLarge = false;
        
        // Ширина куска.
        short widthSum = 0;
        
        // Перебираем символы, пока не найдем переносимый.
        int k = 0;
        int strLen = substr.length();
        for( ; k < strLen && !tooLarge; k++ ) {
            // Ширина следующего символа.
            int charW = font.charWidth( substr.charAt( k ) );
            
            // Если вышли за границу, а символ помещается больше чем наполовину, учитываем и его.
            if( ( tooLarge = ( widthSum += charW ) >= w ) && widthSum - charW / 2 <= w )
                ++k;
        }
        
        if( tooLarge ) {
            return k - 1;
        } else {
            return -1;
        }
    }
    
    /**
     * Width of str[i..j] with j inclusive, cast to short; an empty str returns 0 without reading i
     * or j.
     */
    public static short measureWidth( String str, TextFont font, int i, int j ) {
        if (str.length() == 0)
            return 0;
        String nextPiece = str.substring( i, j + 1 );
        int lineWidth = font.stringWidth( nextPiece );
        return (short) lineWidth;
    }
}
