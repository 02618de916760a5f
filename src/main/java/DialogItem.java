/*
 * Lays out, animates and draws one entry of a dialog: a spacer, a game option, a key-capture
 * option, a text, a single character, an embedded entity, an image, a bouncing arrow, or a
 * composite of nested items. Each init method resets the item, applies its format flags and stores
 * its payload in type, typeInt, typeObject, selection and id, then returns the item so calls can
 * be chained. initDimensions must measure the item against an available width before paint can use
 * width and height, and composites pass measuring, updating, selection, painting and option
 * changes down to their children. update reads the keys clicked this frame to change option values
 * in Storage, move an inline selection or end the dialog with a command, while paint draws at x, y
 * with Screen's focus arrows.
 */
import javax.microedition.lcdui.Graphics;

class DialogItem extends Entity
{
    /**
     * Kind codes stored in type. Every method branches on them.
     */
    private static final int SPACER       = 0;
    private static final int OPTION       = SPACER      + 1;
    private static final int STRING_OBJ   = OPTION      + 1;
    private static final int STRING       = STRING_OBJ  + 1;
    private static final int ENTITY       = STRING      + 3;
    private static final int COMPOSITE    = ENTITY      + 1;
    private static final int KEY_OPTION   = COMPOSITE   + 1;
    private static final int CHAR         = KEY_OPTION  + 1;
    private static final int ARROW        = CHAR        + 1;
    private static final int IMAGE        = ARROW       + 1;
    
    /**
     * Holds one of the kind codes above and decides which payload fields mean what.
     */
    private int type;
    /**
     * Meaning depends on the kind: text id for STRING, character code for CHAR, the selected value
     * passed to the text calls for STRING_OBJ, angle for ARROW, and -1 for COMPOSITE.
     */
    private int typeInt;
    /**
     * Content object for STRING_OBJ, the Entity for ENTITY, the Sprite2Data for IMAGE, and the
     * DialogItem[] children for COMPOSITE.
     */
    private Object typeObject;
    /**
     * selection is the chosen child index for COMPOSITE, the sprite argument for IMAGE and packed
     * bounce state for ARROW. For OPTION and KEY_OPTION, id indexes the Storage option arrays.
     */
    int selection, id;
    
    /**
     * -1 means no command, and update then ends nothing on that soft key. A shortcut of 0 disables
     * the shortcut check.
     */
    private int leftCmd = -1, rightCmd = -1, shortcut = 0;
    /**
     * Margins are stored as bytes, so setFormat values outside -128..127 wrap on the cast.
     */
    private byte spaceLeft = 0, spaceAbove = 0, spaceRight = 0, spaceBelow = 0;
    /**
     * maxWidth holds the width offered to initDimensions, or the full unclamped width when the
     * content is wider and MARQUEE is set.
     */
    private int maxWidth = 0, width, height;
    
    /**
     * Indices into animation: current scroll offset, target offset, start offset, and remaining
     * transition weight counting down from 256.
     */
    private static final int POSITION   = 0;
    private static final int DESTINATION = POSITION + 1;
    private static final int ORIGIN     = DESTINATION + 1;
    private static final int TRANSITION = ORIGIN + 1;
    private int[] animation = null;
    
    DialogItem() {}
    
    DialogItem( int format )
    {
        // Uses the same margin on all four sides.
        this( format, format, format, format );
    }
    
    DialogItem( int above, int below, int left, int right )
    {
        setFormat( above, below, left, right );
    }
    
    /**
     * Option items are always centered. An option counts as KEY_OPTION when the first entry of its
     * value list equals Text.NA_STR_KEY_OPTION, and such items get the accept command on the left
     * soft key.
     */
    DialogItem initOptionItem( int optionID, int format )
    {
        reset();
        
        set( format | ALIGN_CENTER, true );
        
        typeObject = null;
        typeInt = 0;
        selection = 0;
        id = optionID;
        
        if ( Storage.optionValues[ optionID ][ 0 ] == Text.NA_STR_KEY_OPTION )
        {
            type  = KEY_OPTION;
            setCommands( Text.NA_STR_BUTTON_ACCEPT, -1 );
        }
        else
            type  = OPTION;

        return this;
    }
    
    DialogItem initCharItem( int identifier, int character, int format )
    {
        reset();
        
        set( format, true );
        
        type = CHAR;
        typeInt = character;
        typeObject = null;
        selection = 0;
        id = identifier;
        
        return this;
    }
    
    DialogItem initStringItem( int identifier, int textID, int format )
    {
        reset();
        
        set( format, true );
        
        type = STRING;
        typeInt = textID;
        typeObject = null;
        selection = 0;
        id = identifier;
        
        return this;
    }

    /**
     * selected is kept in typeInt and is passed as the second argument to the Text width and draw
     * calls for this content.
     */
    DialogItem initStringItem( int identifier, Object content, int selected, int format )
    {
        reset();
        
        set( format, true );
        
        type = STRING_OBJ;
        typeInt = selected;
        typeObject = content;
        selection = 0;
        id = identifier;
        
        return this;
    }
    
    DialogItem initEntityItem( int identifier, Entity entity, int format )
    {
        reset();
        
        set( format, true );
        
        type = ENTITY;
        typeInt = 0;
        typeObject = entity;
        selection = 0;
        id = identifier;
        
        return this;
    }

    /**
     * selected is kept in selection and handed to Sprite2Data.paint with each draw.
     */
    DialogItem initImageItem( int identifier, Sprite2Data imageData, int selected, int format )
    {
        reset();
        
        set( format, true );
        
        type = IMAGE;
        typeInt = 0;
        typeObject = imageData;
        selection = selected;
        id = identifier;
        
        return this;
    }

    DialogItem initCompositeItem( int identifier, DialogItem[] items, int format )
    {
        reset();
        
        set( format, true );
        
        type = COMPOSITE;
        typeInt = -1;
        typeObject = items;
        selection = -1;
        id = identifier;
        
        // The first child carrying SELECTABLE becomes the selection and passes that flag to the
        // composite. With no such child, selection stays -1, and the command getters fall back to
        // the composite's own commands.
        for ( int i = 0; i < items.length; ++i )
            if ( items[ i ] != null && items[ i ].is( SELECTABLE ) )
            {
                set( SELECTABLE, true );
                selection = i;
                break;
            }
        
        // animation is allocated only here. selectInlineItem and paint index it whenever
        // CAN_SCROLL is set.
        if ( is( CAN_SCROLL | SELECTABLE ) )
            animation = new int[] { 0, 0, 0, 0 };
        
        return this;
    }
    
    /**
     * A spacer skips set(format), so it keeps only the flags reset leaves. Its size comes entirely
     * from the margins.
     */
    DialogItem initSpacerItem( int height )
    {
        reset();
        
        type = SPACER;
        typeInt = 0;
        typeObject = null;
        selection = 0;
        id = 0;
        
        // Height is split with the odd pixel going below and right. Height 9 gives 4 above and
        // left, 5 below and right, and initDimensions then yields a 9 by 9 item.
        spaceAbove = spaceLeft  = ( byte ) ( height >> 1 );
        spaceBelow = spaceRight = ( byte ) ( height - spaceLeft );
        
        return this;
    }
    
    DialogItem initArrowItem( int size, int angle, int range, int format )
    {
        reset();
        
        set( format, true );
        
        type = ARROW;
        typeInt = angle;
        typeObject = null;
        
        int offset, direction;
        
        // Angles 0, 1, 6 and 7 start at offset 0 moving forward, and any other angle starts at
        // offset = range moving back. Example: size 5, range 4, angle 2 packs to 0x80000000 |
        // 0x04000000 | 0x00040000 | 5 = 0x84040005.
        if ( angle != 0 && angle != 1 && angle != 6 && angle != 7 )
        {
            offset = range;
            direction = 1;
        }
        else
        {
            offset = 0;
            direction = 0;
        }
        
        // bit 31: direction, bits 24-30: offset, bits 16-23: range, bits 0-15: size
        selection = (direction << 31) | (offset << 24) | ((range & 0x000000ff) << 16) | (size & 0x0000ffff);
        id = 0;
        
        return this;
    }
    
    /**
     * The arguments are in the order above, below, left, right, not the order the fields are
     * declared.
     */
    void setFormat( int above, int below, int left, int right )
    {
        spaceLeft   = ( byte ) left;
        spaceAbove  = ( byte ) above;
        spaceRight  = ( byte ) right;
        spaceBelow  = ( byte ) below;
    }
    
    void setCommands( int left, int right )
    {
        leftCmd = left;
        rightCmd = right;
    }
    
    void setShortcut( int shortcut )
    {
        this.shortcut = shortcut;
    }

    /**
     * A composite delegates through its selected child, recursively down to the focused leaf. A
     * key option that is waiting for a key shows no left command.
     */
    int getLeftCmd()
    {
        if ( type == COMPOSITE && selection >= 0 )
            return ( ( DialogItem[] ) typeObject )[ selection ].getLeftCmd();
        else
        if ( type == KEY_OPTION && is( KEYSET_STATE ) )
            return -1;
        else
            return leftCmd;
    }
    
    int getRightCmd()
    {
        // While a key option waits for a key, the right command is cancel, whatever rightCmd
        // holds.
        if ( type == COMPOSITE && selection >= 0 )
            return ( ( DialogItem[] ) typeObject )[ selection ].getRightCmd();
        else
        if ( type == KEY_OPTION && is( KEYSET_STATE ) )
            return Text.NA_STR_BUTTON_CANCEL;
        else
            return rightCmd;
    }
    
    void initDimensions( int pixelWidth )
    {
        // maxWidth is overwritten below only when the content overflows.
        this.maxWidth = pixelWidth;
        
        // Two arrow widths are reserved when SELECTABLE or SELECTED is set, and two quote widths
        // when QUOTED is set.
        int sideSpace = spaceLeft + spaceRight, arrowSpace = ( isAnyOf( SELECTABLE | SELECTED ) ? ( Screen.arrows.box[ 2 ] << 1 ) : 0 ), quotesWidth = ( !is( QUOTED ) ? 0 : 
            Text.getCharWidth( Text.getChar( '\"', 0 ), 0 ) << 1 );
        
        // Only STRING uses textWidth. The other kinds reserve their own space.
        final int textWidth = pixelWidth - ( sideSpace + arrowSpace + quotesWidth );
        
        if ( type == SPACER )
        {
            width  = 0;
            height = 0;
        }
        else
        if ( type == ARROW )
        {
            // range reads bits 16-23 and size reads bits 0-15. With size 5 and range 4 on angle 0,
            // the box is 9 wide (5 + 4) and 9 high (2 * 5 - 1).
            final int angle = typeInt, range = ( selection >>> 16 ) & 0x000000ff, size = selection & 0x0000ffff;
            
            // Angles 0 to 3 lie along x, so range adds to the width. Other angles swap the two
            // dimensions.
            if ( angle == 0 || angle == 1 || angle == 3 || angle == 2 )
            {
                width  = size + range;
                height = ( size << 1 ) - 1;
            }
            else
            {
                width  = ( size << 1 ) - 1;
                height = size + range;
            }
        }
        else
        if ( type == OPTION || type == KEY_OPTION )
        {
            // The name is wrapped without subtracting arrowSpace, because the arrows surround only
            // the value line.
            Text.setStringFormat( Storage.optionStrings[ id ], 0, pixelWidth - ( quotesWidth + sideSpace ) );

            width  = Text.getTextWidth( Storage.optionStrings[ id ] );
            
            final int[] selections = Storage.optionValues[ id ];
            
            // A plain option measures every possible value, so its width stays fixed while the
            // value cycles. A key option measures only its current value.
            if ( type == OPTION )
            {
                for ( int i = 0; i < selections.length; ++i )
                {
                    final int valueWidth = arrowSpace + Text.getTextWidth( Storage.getOptionValueString( selections, i ), -1 );
                    
                    if ( valueWidth > width )
                        width = valueWidth;
                }
            }
            else
            {
                final int valueWidth = arrowSpace + Text.getTextWidth( Storage.getOptionValueString( id ), -1 );
                    
                if ( valueWidth > width )
                    width = valueWidth;
            }
            
            // One line for the option name and one for its value.
            height = Text.lineHeight[ 0 ] + Text.lineHeight[ 0 ];
            
            // the arrow space is already part of the value width
            arrowSpace = 0;
        }
        else
        if ( type == STRING )
        {
            Text.setStringFormat( typeInt, 0, textWidth );

            width  = Text.getTextWidth( typeInt );
            height = Text.getTextHeight( typeInt );
        }
        else if ( type == CHAR )
        {
            width  = Text.getCharWidth( typeInt, 0 );
            height = Text.lineHeight[ 0 ];
        }
        else
        if ( type == STRING_OBJ )
        {
            // No setStringFormat call is made here, so object content is measured as given rather
            // than wrapped to the width.
            width  = Text.getTextWidth( typeObject, typeInt );
            height = Text.getTextHeight( typeObject );
        }
        else
        if ( type == ENTITY )
        {
            final Entity entity = ( Entity ) typeObject;
            
            width  = entity.getPixelWidth();
            height = entity.getPixelHeight();
        }
        else
        if ( type == IMAGE )
        {
            final Sprite2Data sprite = ( Sprite2Data ) typeObject;
            
            width  = sprite.box[ 2 ];
            height = sprite.box[ 3 ];
        }
        else
        if ( type == COMPOSITE )
        {
            height = 0;
            width  = 0;
            
            final DialogItem[] items = ( DialogItem[] ) typeObject;
            
            final boolean isHorizontal = is( COMPOSITE_INLINE ), constantPixelWidth = !is( CAN_SCROLL );
            
            // The right margin is not taken out of the space handed to children.
            int endReservedSpace = pixelWidth - spaceLeft;
            
            // fixed-size items are measured first, dynamically sized ones get the remaining space
            for ( int pass = 0; pass < 2; ++pass )
            for ( int i = 0; i < items.length; ++i )
                if ( items[ i ] != null && pass == 0 ^ items[ i ].isTypeDynamicSized() )
                {
                    // Pass 0 measures fixed-size children and pass 1 the dynamic ones. Example: a
                    // horizontal row given 200 with spaceLeft 0, holding a 10-wide char and a
                    // string, measures the char first and then gives the string 190.
                    items[ i ].initDimensions( endReservedSpace );
                    
                    final int iHeight = items[ i ].getPixelHeight();
                    // Child sizes already include the child's own margins, arrows and quotes.
                    final int iWidth  = items[ i ].getPixelWidth();
                    
                    if ( isHorizontal )
                    {
                        if ( iHeight > height )
                            height = iHeight;

                        width += iWidth;

                        // When CAN_SCROLL is set the space is not reduced, so every child is
                        // measured against the full width and the row may overflow.
                        if ( constantPixelWidth )
                            endReservedSpace -= iWidth;
                    }
                    else
                    {
                        // A vertical composite is as wide as its widest child and as tall as the
                        // sum of its children.
                        if ( iWidth > width )
                            width = iWidth;

                        height += iHeight;
                    }
                }
            
            // Children reserve their own arrow space, so the composite adds none.
            arrowSpace = 0;
        }

        // Example: a SELECTABLE string 50 wide with margins 2 and 2 and an arrow box 6 wide gets
        // 50 + 12 + 4 = 66.
        width  += arrowSpace + quotesWidth + sideSpace;
        height += spaceAbove + spaceBelow;
        
        // MAXIMIZED_WIDTH stretches a narrower item to the full available width.
        if ( is( MAXIMIZED_WIDTH ) && pixelWidth > width )
            width = pixelWidth;

        // An item still wider than the offered width is treated as overflowing, including when
        // MAXIMIZED_WIDTH did not apply.
        final boolean scroll = width > pixelWidth;
        
        // Content wider than the available width is clamped, with the full width kept in maxWidth
        // and MARQUEE set. The marquee restarts from 0.
        if ( scroll )
        {
            this.maxWidth = width;
            width = pixelWidth;
            Screen.marquee = 0;
        }
        
        set( MARQUEE, scroll );
        
        set( 0x400000, true );
        
        // Re-running the selection snaps the scroll position to the freshly measured child widths,
        // with no transition.
        if ( type == COMPOSITE && is( CAN_SCROLL | COMPOSITE_INLINE ) && selection >= 0 )
            selectInlineItem( selection, false );
    }
    
    /**
     * These kinds are measured in a composite's second pass, against whatever width the fixed-size
     * siblings left.
     */
    boolean isTypeDynamicSized()
    {
        return type == STRING || type == STRING_OBJ || type == COMPOSITE;
    }
    
    int getPixelWidth()
    {
        return width;
    }
    
    int getPixelHeight()
    {
        return height;
    }
    
    int getChar()
    {
        return typeInt;
    }
    
    /**
     * Adds the widths of the non-null children before index. Widths 30, 40 and 50 give 70 for
     * index 2.
     */
    private int getInlineItemOffset( int index )
    {
        int offset = 0;
        
        final DialogItem[] items = ( DialogItem[] ) typeObject;
        
        for ( int i = 0; i < index; ++i )
            if ( items[ i ] != null )
                offset += items[ i ].getPixelWidth();

        return offset;
    }
    
    private void selectInlineItem( int index, boolean transition )
    {
        final DialogItem[] items = ( DialogItem[] ) typeObject;

        // The previous child is deselected first so only one child carries SELECTED.
        if ( selection >= 0 )
            items[ selection ].select( false );
        
        items[ index ].select( true );

        selection = index;

        if ( is( CAN_SCROLL ) )
        {
            // A negative offset shifts the row left so the chosen child starts at the item's left
            // edge.
            animation[ DESTINATION ] = -getInlineItemOffset( selection );
            
            if ( is( 0x100000 ) )
            {
                // With bit 0x100000 set, the target moves right by half the unused space. Example:
                // offset 70, space 100, child 40 gives -70 + 30 = -40.
                final int space = ( is( MARQUEE ) ? width : maxWidth );
                
                animation[ DESTINATION ] += ( space - items[ selection ].getPixelWidth() ) >> 1;
            }

            if ( transition )
            {
                // A transition starts from the current position and runs over the following update
                // calls.
                animation[ ORIGIN ] = animation[ POSITION ];
                animation[ TRANSITION ] = 256;
            }
            else
            {
                // Without a transition, the position jumps straight to the target.
                animation[ POSITION ] = animation[ DESTINATION ];
                animation[ TRANSITION ] = 0;
            }
        }
    }
    
    /**
     * Selecting a composite also marks its selected child, recursively, so the focused leaf gets
     * SELECTED too.
     */
    void select( boolean selected )
    {
        set( SELECTED, selected );
        
        if ( type == COMPOSITE && selection >= 0 )
            ( ( DialogItem[] ) typeObject )[ selection ].select( selected );
    }
    
    void update( Dialog dialog )
    {
        // animation
        
        if ( animation != null && animation[ TRANSITION ] > 0 )
        {
            // The weight drops by 32 per call, so a transition starting at 256 ends after eight
            // updates.
            animation[ TRANSITION ] -= 32;
            if ( animation[ TRANSITION ] < 0 )
                animation[ TRANSITION ] = 0;
            
            // getRestitutedValue2 maps the remaining weight to the blend factor, and a factor of 0
            // ends the transition early.
            final int regressionValue = ( animation[ TRANSITION ] == 256 ? 256 : Entity.getRestitutedValue2( animation[ TRANSITION ] ) );
            
            if ( regressionValue == 0 )
                animation[ TRANSITION ] = 0;

            if ( animation[ POSITION ] != animation[ DESTINATION ] )
                animation[ POSITION ] = ( animation[ ORIGIN ] * regressionValue + animation[ DESTINATION ] * ( 256 - regressionValue ) ) >> 8;
        }
        
        if ( type == COMPOSITE )
        {
            // Children run their own update, including key handling, before this item handles keys
            // in the same frame.
            final DialogItem[] items = ( ( DialogItem[] ) typeObject );
            
            for ( int i = 0; i < items.length; ++i )
                if ( items[ i ] != null )
                    items[ i ].update( dialog );
        }

        final int commands = Screen.getKeysClicked();
        
        // The shortcut is checked whether or not the item is focused.
        if ( shortcut != 0 && ( commands & shortcut ) != 0 )
            dialog.endDialog( this, Text.NA_STR_SHORTCUT );
        
        // Only a focused item reacts to commands. Left soft key, right soft key and left/right are
        // tested in that order, so only one runs per frame.
        if ( is( SELECTED ) )
            if ( commands != 0 )
            {
                if ( ( commands & Screen.KEY_MENU_LEFTSOFT_BIT ) != 0 )
                {
                    if ( type == KEY_OPTION )
                    {
                        set( KEYSET_STATE, true );
                        // KEYSET_STATE marks this key option as waiting for a key. getLeftCmd,
                        // getRightCmd and the key-capture branch below all depend on it.
                        Screen.activateGetKeyMode();
                    }
                    else if ( leftCmd != -1 && dialog != null )
                        dialog.endDialog( this, leftCmd );
                }
                else if ( ( commands & Screen.KEY_MENU_RIGHTSOFT_BIT ) != 0 )
                {
                    if ( rightCmd != -1 && dialog != null )
                        dialog.endDialog( this, rightCmd );
                }
                else if ( ( commands & ( Screen.KEY_MENU_LEFT_BIT | Screen.KEY_MENU_RIGHT_BIT ) ) != 0 )
                {
                    // Left steps back and right steps forward, both for option values and for
                    // inline children.
                    final boolean isLeftKeyPressed = ( commands & Screen.KEY_MENU_LEFT_BIT ) != 0;
                    
                    if ( type == OPTION )
                    {
                        // The next value is taken from the option's value list, starting at its
                        // current selection.
                        final int nextOptionValue = Storage.getOptionNextValue( Storage.optionValues[ id ], Storage.optionSelections[ id ], isLeftKeyPressed );

                        Storage.setOptionValue( id, nextOptionValue, 0, false, true );
                    }
                    else
                    if ( type == COMPOSITE && is( COMPOSITE_INLINE ) )
                    {
                        final DialogItem[] items = ( DialogItem[] ) typeObject;
                        
                        int newSelection = selection;
                        
                        // The search wraps around and skips null and non-selectable children. It
                        // stops when it returns to the start, leaving the selection unchanged if
                        // no other child qualifies. Example: four children, selection 1, right,
                        // child 2 null, child 3 selectable gives 3.
                        do
                        {
                            if ( isLeftKeyPressed )
                            {
                                if ( --newSelection < 0 )
                                    newSelection = items.length - 1;
                            }
                            else
                            {
                                if ( ++newSelection >= items.length )
                                    newSelection = 0;
                            }
                        }
                        while ( newSelection != selection && ( items[ newSelection ] == null || !items[ newSelection ].is( SELECTABLE ) ) );
                        
                        if ( newSelection != selection )
                            selectInlineItem( newSelection, true );
                    }
                }
            }
            else
            if ( is( KEYSET_STATE ) && Screen.getKey != 0 )
            {
                // A valid key is stored and capture ends. A key without the KEY_RIGHT_SOFT_BIT bit
                // restarts capture. A key with that bit cancels without changing the option.
                if ( Storage.isOptionValueValid( Storage.optionValues[ id ], Screen.getKey ) )
                {
                    Storage.setOptionValue( id, Screen.getKey, 0, false, true );
                    set( KEYSET_STATE, false );
                }
                else
                if ( ( Screen.getKeyBit( Screen.getKey ) & Screen.KEY_RIGHT_SOFT_BIT ) == 0 ) // if the key is not valid, repeat asking for a new one
                    Screen.activateGetKeyMode();
                else
                    set( KEYSET_STATE, false );
            }

        // An embedded entity updates every frame, focused or not.
        if ( type == ENTITY )
            ( ( Entity ) typeObject ).update();
    }
    
    void paint( Graphics g, int x, int y )
    {
        // Uses the colors this item reports through the Entity getters.
        paint( g, x, y, getColor(), getShadowColor() );
    }
    
    void paint( Graphics g, int x, int y, int textColor, int shadowColor )
    {
        final boolean isCenterAligned = is( ALIGN_CENTER );
        
        // With ALIGN_CENTER set, x is treated as the item's center, and the left edge is found
        // from half the width.
        if ( isCenterAligned )
            x -= width >> 1;
        
        // Margins are applied after centering, so the centered box includes them.
        x += spaceLeft;
        y += spaceAbove;
        
        // Inner size, without the margins.
        int iHeight = height - spaceAbove - spaceBelow, iWidth = width - spaceLeft - spaceRight;
        
        if ( is( QUOTED ) )
        {
            // Quotes are drawn at both ends of the inner area, and the area then narrows to the
            // space between them.
            final int promptChar = Text.getChar( '\"', 0 ), promptWidth = Text.getCharWidth( promptChar, 0 );
        
            Text.drawChar( g, promptChar, 0, x, y );
            Text.drawChar( g, promptChar, 0, x + iWidth - promptWidth, y );
            
            x += promptWidth;
            iWidth -= promptWidth << 1;
        }
        
        final boolean isFocused = is( SELECTED );
        
        if ( type == COMPOSITE )
        {
            final DialogItem[] items = ( DialogItem[] ) typeObject;
                        
            final boolean isHorizontal = is( COMPOSITE_INLINE );
            
            // The scroll offset is zero or negative, so children start left of x as the row
            // scrolls.
            if ( isHorizontal && is( CAN_SCROLL ) )
                x += animation[ POSITION ];
            
            for ( int i = 0; i < items.length; ++i )
                if ( items[ i ] != null )
                {
                    final int itemWidth = items[ i ].getPixelWidth(), itemHeight = items[ i ].getPixelHeight();

                    if ( isHorizontal )
                    {
                        int ySpace;

                        // A child's VALIGN_CENTER centers it vertically in the row. Otherwise the
                        // parent's VALIGN_BOTTOM aligns children to the bottom.
                        if ( items[ i ].is( VALIGN_CENTER ) )
                            ySpace = ( iHeight - itemHeight ) >> 1;
                        else
                        if ( is( VALIGN_BOTTOM ) )
                            ySpace = iHeight - itemHeight;
                        else
                            ySpace = 0;
                        
                        items[ i ].paint( g, x, y + ySpace, textColor, shadowColor );

                        x += itemWidth;
                    }
                    else
                    {
                        int xSpace;

                        // A centered child gets its center point, because its own paint treats x
                        // as the center when ALIGN_CENTER is set. Otherwise the parent's
                        // ALIGN_RIGHT aligns children to the right edge.
                        if ( items[ i ].is( ALIGN_CENTER ) )
                            xSpace = iWidth >> 1;
                        else
                        if ( is( ALIGN_RIGHT ) )
                            xSpace = iWidth - itemWidth;
                        else
                            xSpace = 0;
                        
                        items[ i ].paint( g, x + xSpace, y, textColor, shadowColor );

                        y += itemHeight;
                    }
                }
        }
        else
        if ( type == OPTION || type == KEY_OPTION )
        {
            // The option name is centered on the first line and the value on the second.
            final int centerX = x + ( iWidth >> 1 );
            
            Text.drawText( g, Storage.optionStrings[ id ], centerX, y, true, iWidth );
            
            y += Text.lineHeight[ 0 ];

            // While a key is awaited, only zero-width arrows are drawn, and no value text.
            if ( type == KEY_OPTION && is( SELECTED | KEYSET_STATE ) )
                Screen.drawSelectedArrows( g, centerX, y, 0, Text.lineHeight[ 0 ], true, true, false );
            else
            {
                final Object optionString = Storage.getOptionValueString( id );

                if ( isFocused )
                {
                    // The arrows' space is removed, and the width is then capped to the value's
                    // width so the arrows sit next to the value. Example: inner 100, arrow box 6
                    // gives 88, and a value 40 wide gives 40.
                    iWidth -= Screen.arrows.box[ 2 ] << 1;
                    
                    final int oWidth = Text.getTextWidth( optionString, -1 );
                    
                    if ( oWidth < iWidth )
                        iWidth = oWidth;

                    Screen.drawSelectedArrows( g, centerX, y, iWidth, Text.lineHeight[ 0 ], type == KEY_OPTION, true, false );
                }

                Text.drawText( g, optionString, -1, 0, centerX, y, true, iWidth );
            }
        }
        else
        {
            // Left-aligned items that reserve arrow space start their content after one arrow
            // width.
            final boolean isAutoFocusItem = isAnyOf( SELECTABLE | SELECTED );
            
            // Centered content gets x as its center point.
            if ( isCenterAligned )
                x += iWidth >> 1;
            else
            if ( isAutoFocusItem )
                x += Screen.arrows.box[ 2 ];
            
            if ( isFocused )
                iWidth -= Screen.arrows.box[ 2 ] << 1;

            if ( type == CHAR )
            {
                final int charWidth = Text.getCharWidth( typeInt, 0 );
                // When focused, the arrows span only the character width.
                if ( isFocused && charWidth < iWidth )
                    iWidth = charWidth;
                
                if ( isCenterAligned )
                    x -= charWidth >> 1;
                
                Text.drawChar( g, typeInt, 0, x, y );
            }
            else
            if ( type == STRING )
            {
                // A focused string caps the arrow span to its text width so the arrows sit next to
                // the text.
                if ( isFocused )
                {
                    final int tWidth = Text.getTextWidth( typeInt );
                    
                    if ( tWidth < iWidth )
                        iWidth = tWidth;
                }
                else
                    iWidth += spaceRight;

                // string items only ignore the right-side space if focused
                Text.drawText( g, typeInt, x, y, isCenterAligned, iWidth );
            }
            else
            if ( type == STRING_OBJ )
            {
                if ( isFocused )
                {
                    final int tWidth = Text.getTextWidth( typeObject, typeInt );
                    
                    if ( tWidth < iWidth )
                        iWidth = tWidth;
                }
                else
                    iWidth += spaceRight;

                // (string) object items only ignore the right-side space if focused
                Text.drawText( g, typeObject, typeInt, 0, x, y, isCenterAligned, iWidth );
            }
            else
            if ( type == ENTITY )
            {
                final Entity entity = ( Entity ) typeObject;
                        
                // Centering uses the entity's own width, because the entity draws from its left
                // edge.
                entity.paint( g, ( isCenterAligned ? x - ( entity.getPixelWidth() >> 1 ) : x ), y );
            }
            else
            if ( type == IMAGE )
            {
                final Sprite2Data sprite = ( Sprite2Data ) typeObject;
                        
                sprite.paint( g, ( isCenterAligned ? x - ( sprite.box[ 2 ] >> 1 ) : x ), y, selection, 0 );
            }
            else
            if ( type == ARROW )
            {
                // the arrow bounces back and forth along its axis within its range
                
                final int angle = typeInt, range = ( selection >>> 16 ) & 0x000000ff, size = selection & 0x0000ffff;
                
                // The bounce state advances once per paint call and is stored back into selection.
                // With range 4 the offset goes 1, 2, 3, 4, turns at 4, then 3, 2, 1, 0 and turns
                // again.
                int offset = ( selection >>> 24 ) & 0x0000007f, direction = ( selection >>> 31 ) & 0x00000001;
                
                int drawX = x, drawY = y;
                
                if ( direction == 0 )
                {
                    if ( ++offset >= range )
                        direction = 1;
                }
                else
                if ( --offset <= 0 )
                    direction = 0;
                
                // Clears the offset and direction bits and keeps range and size.
                selection &= 0x00ffffff;
                selection |= offset << 24 | direction << 31;
                
                final int dWidth;

                // Angles along x move horizontally. The others move vertically and are 2 * size -
                // 1 wide for centering.
                if ( angle == 0 || angle == 1 || angle == 3 || angle == 2 )
                {
                    dWidth = size + range;
                    drawX += offset;
                }
                else
                {
                    dWidth = ( size << 1 ) - 1;
                    drawY += offset;
                }

                g.setColor( textColor );
                Screen.drawArrow( g, angle, ( isCenterAligned ? drawX - ( dWidth >> 1 ) : drawX ), drawY, size );
            }
            
            // Focus arrows surround the inner area, and REVERSE_ARROWS flips the direction flag
            // passed to drawSelectedArrows.
            if ( isFocused )
                Screen.drawSelectedArrows( g, x, y, iWidth, iHeight, !is( REVERSE_ARROWS ), isCenterAligned, false );
        }
    }
    
    void optionChanged( int optionID, int optionValue, int progressStep )
    {
        // Bit 0x400000 is set by initDimensions. The value written back is true if this item
        // lacked the bit, any child lacks it after its own update, or the option change applies to
        // this item, and false otherwise.
        boolean result = !is( 0x400000 );
        
        if ( type == COMPOSITE )
        {
            final DialogItem[] items = ( DialogItem[] ) typeObject;
            
            for ( int i = 0; i < items.length; ++i )
                if ( items[ i ] != null )
                {
                    // Children get a progress step of 0, so progress advances once per top-level
                    // call.
                    items[ i ].optionChanged( optionID, optionValue, 0 );
                    result |= !items[ i ].is( 0x400000 );
                }
        }
        
        // A language change applies to option and text-id items, and a key option also reacts to a
        // change of its own option.
        if ( optionID == Storage.OPTION_LANGUAGE && ( type == OPTION || type == KEY_OPTION || type == STRING ) || 
                optionID == id && type == KEY_OPTION )
            result = true;

        set( 0x400000, result );
        Screen.advanceProgress( progressStep );
    }
}
