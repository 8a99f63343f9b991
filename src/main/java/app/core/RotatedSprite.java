/*
 * Loads a palette-indexed sprite from a resource and draws it into an int pixel array, either
 * shifted or rotated about a pivot using sine and cosine tables. The constructor calls load, which
 * uses the static readers readField, readPalette and extractPixels on one byte layout. That layout
 * holds a palette-size flag at byte 3, a flag at byte 4 and the entry count at byte 5, then the
 * entries, then 16-bit width and height, then pixels. rotate and rotateWithBuffer share the same
 * mapping and differ in how they fill the pixel right of each drawn one.
 */
package app.core;

public class RotatedSprite
{

    boolean rotated;
    /**
     * One palette index per pixel, row by row; index 0 is skipped when drawing, so palette entry 0
     * never appears.
     */
    byte[] mask;
    int[] palette;
    int width, height;
    final int step, transparentColor;
    /**
     * Picks the pivot row: 0 puts it below the sprite at height plus a quarter of the width, any
     * other value at mid-height.
     */
    short origin;
    Config resource;
    DataStream rotationTable;

    public RotatedSprite(Config config, String filename, int origin, boolean rotated) {
        this.origin = 0;
        this.rotated = false;
        this.transparentColor = 16777215;
        this.step = 1;
        this.resource = config;
        // The draw methods use this stream to turn an angle into an index for the sine and cosine
        // tables, so config must supply it before drawing.
        this.rotationTable = this.resource.dataStream;
        load(filename);
        this.origin = (short) origin;
        this.rotated = rotated;
    }

    private final void load( String path )
    {
        // All three parsers index this array from fixed offsets, so data shorter than its header
        // claims fails with an array index error.
        byte[] data = GameUtil.instance.readResource( path,  -1 );
        this.width = (short) readField( data, (byte) 0 );
        this.height = (short) readField( data, (byte) 1 );
        this.palette = readPalette( data );
        // false selects the whole image rather than a cropped frame, so the four frame arguments
        // play no part here.
        this.mask = extractPixels( data, false, 0, 0, 0, 0 );
    }
    
    /**
     * Draws each opaque mask pixel into output as its palette color and marks buffer, indexed like
     * output. A drawn pixel gets 2, and its right-hand neighbour gets -1 only while that entry is
     * still 0.
     */
    public void rotateWithBuffer( int[] output, int clipWidth, int clipHeight, int angle, int x, int y, int secondaryAngle, int originYOffset, byte[] buffer )
    {
        // Both corners subtract half the width, so xPosition + left and xPosition + top equal x
        // and y for an even width. For example, width 16 at (100, 50) gives left 92 and top 42,
        // placing the pivot at (100, 50).
        int left = x - ( this.width >> 1 );
        int top = y - ( this.width >> 1 );
        short angleIndex = this.rotationTable.normalize( 0, 360, angle );
        byte[] referenceColor = this.mask;
        int height = this.height;
        int width = this.width;
        int xPosition = this.width >> 1;
        int yPosition = this.height >> 1;
        // A 16x16 sprite with origin 0 gets yPosition 16 + 4 = 20; with any other origin it stays
        // 8.
        if( this.origin == 0 )
        {
            yPosition = this.height + ( xPosition >> 1 );
        }
        yPosition += originYOffset;
        int[] cellIndex = this.palette;
        // Table values act as 16.16 fixed point, matching the shift by 16 on positions and the
        // shift back when a pixel is placed.
        int sin = DataStream.sinTable[angleIndex];
        int cos = DataStream.cosTable[angleIndex];
        // 16.16 fixed-point position of the current row
        int layerX = -yPosition * sin + ( ( xPosition + left ) << 16 );
        int layerY = -yPosition * cos + ( ( xPosition + top ) << 16 );
        int pixel = 0;
        int length = output.length;
        for( int row = 0; row < height; ++row )
        {
            // Column terms restart at -xPosition each row and grow by sin and cos per column,
            // while layerX and layerY grow per row. A source pixel at (column, row) therefore
            // lands (column-xPosition)cos + (row-yPosition)sin across and -(column-xPosition)sin +
            // (row-yPosition)cos down from the pivot.
            int columnSin = -xPosition * sin;
            int columnCos = -xPosition * cos;
            for( int column = 0; column < width; ++column )
            {
                if( referenceColor[pixel] != 0 )
                {
                    int px;
                    int py;
                    if( this.rotated )
                    {
                        px = ( columnCos + layerX ) >> 16;
                        py = ( -columnSin + layerY ) >> 16;
                    }
                    else
                    {
                        px = column + left;
                        py = row + top;
                    }
                    // Negative positions and columns at or past clipWidth are dropped; the bottom
                    // edge comes from the index check against output's length.
                    if( px >= 0 && py >= 0 && px < clipWidth )
                    {
                        int index = py * clipWidth + px;
                        if( index >= 0 && index < length )
                        {
                            buffer[index] = 2;
                            output[index] = cellIndex[referenceColor[pixel]];
                            index++;
                            // mark the right-hand neighbour if nothing was drawn there yet
                            if( ++px < clipWidth && index >= 0 && buffer[index] == 0 && index < length )
                            {
                                buffer[index] = -1;
                            }
                        }
                    }
                }
                columnSin += sin;
                columnCos += cos;
                ++pixel;
            }
            layerX += sin;
            layerY += cos;
        }
    }
        
    /**
     * Uses the same mapping as rotateWithBuffer but keeps no mark buffer. It remembers the
     * right-hand neighbour of the last drawn pixel and writes that color there when the next
     * opaque mask pixel is reached. This happens before the new pixel is drawn, so a real pixel at
     * the same spot overwrites it.
     */
    public void rotate( int[] output, int clipWidth, int clipHeight, int angle, int x, int y, int secondaryAngle, int originYOffset )
    {
        int left = x - ( this.width >> 1 );
        int top = y - ( this.width >> 1 );
        short angleIndex = this.rotationTable.normalize( 0, 360, angle );
        byte[] referenceColor = this.mask;
        int height = this.height;
        int width = this.width;
        int xPosition = this.width >> 1;
        int yPosition = this.height >> 1;
        if( this.origin == 0 )
        {
            yPosition = this.height + ( xPosition >> 1 );
        }
        yPosition += originYOffset;
        int[] cellIndex = this.palette;
        int sin = DataStream.sinTable[angleIndex];
        int cos = DataStream.cosTable[angleIndex];
        // 16.16 fixed-point position of the current row
        int layerX = -yPosition * sin + ( ( xPosition + left ) << 16 );
        int layerY = -yPosition * 1 * cos + ( ( xPosition + top ) << 16 );
        int pixel = 0;
        int lastRow = height - 1;
        int lastColumn = width - 1;
        int length = output.length;
        int pendingIndex = 0;
        int pendingColor = 0;
        for( int row = 0; row <= lastRow; ++row )
        {
            int columnSin = -xPosition * sin;
            int columnCos = -xPosition * cos;
            for( int column = 0; column <= lastColumn; ++column )
            {
                if( referenceColor[pixel] != 0 )
                {
                    int px;
                    int py;
                    if( this.rotated )
                    {
                        px = ( columnCos + layerX ) >> 16;
                        py = ( -columnSin + layerY ) >> 16;
                    }
                    else
                    {
                        px = column + left;
                        py = row + top;
                    }
                    // write the remembered neighbour pixel if it is opaque
                    if( pendingColor <= -1 )
                    {
                        output[pendingIndex] = pendingColor;
                        pendingColor = 0;
                    }
                    if( px >= 0 && py >= 0 && px < clipWidth )
                    {
                        int index = py * clipWidth + px;
                        if( index >= 0 && index < length )
                        {
                            output[index] = cellIndex[referenceColor[pixel]];
                            index++;
                            if( ++px < clipWidth && index >= 0 && index < length )
                            {
                                // This is replaced on every drawn pixel, so only the most recent
                                // neighbour waits to be written.
                                pendingColor = cellIndex[referenceColor[pixel]];
                                pendingIndex = index;
                            }
                        }
                    }
                }
                columnSin += sin;
                columnCos += cos;
                ++pixel;
            }
            layerX += sin;
            layerY += cos * 1;
        }
    }

    /**
     * Field 0 returns the width and field 1 the height, each a big-endian unsigned 16-bit value
     * just after the palette. Field 2 returns byte 4 as a signed value, and any other field
     * returns the unsigned palette count. Example: a three-byte palette of 2 entries ends at byte
     * 11, so the width comes from bytes 12 and 13 and the height from 14 and 15.
     */
    public static int readField( byte[] data, byte field )
    {
        int pos = 3;
        int fourByte = 0;
        if( data[pos] == 1 )
        {
            fourByte = 1;
        }
        ++pos;
        if( field == 2 )
        {
            return data[pos];
        }
        ++pos;

        int value = data[pos];
        // Java bytes are signed, so 256 is added to read the count as 0 to 255.
        if( value < 0 )
        {
            value += 256;
        }

        int offset;
        if( fourByte != 0 )
        {
            offset = pos + value * 4;
        }
        else
        {
            offset = pos + value * 3;
        }
        if( field == 0 )
        {
            ++offset;
            short high = data[offset];
            if( high < 0 )
            {
                high += 256;
            }
            ++offset;
            short low = data[offset];
            if( low < 0 )
            {
                low += 256;
            }
            value = high << 8 | low;
        }

        if( field == 1 )
        {
            offset += 2;
            ++offset;
            short high = data[offset];
            if( high < 0 )
            {
                high += 256;
            }
            ++offset;
            short low = data[offset];
            if( low < 0 )
            {
                low += 256;
            }
            value = high << 8 | low;
        }

        return value;
    }

    /**
     * Entries start at byte 6. A three-byte entry becomes RGB with a zero top byte. A four-byte
     * entry starts with a flag: nonzero gives an opaque color with alpha 0xFF, zero gives 0 and
     * skips the three color bytes.
     */
    public static final int[] readPalette( byte[] data )
    {
        int fourByte = 0;
        int sz = 0;
        int pPos = 3;
        if( data[pPos] == 1 )
        {
            fourByte = 1;
        }
        ++pPos;
        ++pPos;

        sz = data[pPos];
        if( sz < 0 )
        {
            sz += 256;
        }

        int[] palette = new int[sz];
        if( fourByte == 0 )
        {
            for( int i = 0; i < sz; ++i )
            {
                int c = 0;
                ++pPos;
                c |= ( data[pPos] & 0xFF ) << 16;
                ++pPos;
                c |= ( data[pPos] & 0xFF ) << 8;
                ++pPos;
                c |= data[pPos] & 0xFF;
                palette[i] = c;
            }
            return palette;
        }
        for( int i = 0; i < sz; ++i )
        {
            ++pPos;
            if( data[pPos] != 0 )
            {
                int c = 0xFF000000;
                ++pPos;
                c |= ( data[pPos] & 0xFF ) << 16;
                ++pPos;
                c |= ( data[pPos] & 0xFF ) << 8;
                ++pPos;
                c |= data[pPos] & 0xFF;
                palette[i] = c;
            }
            else
            {
                pPos += 3;
                palette[i] = 0;
            }
        }

        return palette;
    }

    /**
     * Pixel data begins two bytes past the last height byte, at byte 17 in the 2-entry example.
     * With compressed false it returns the whole image: width times height bytes when byte 4 is
     * not 1, otherwise every byte from there to the end copied as is. With compressed true it cuts
     * a frameWidth by frameHeight window whose top-left is (horizontalOffset, verticalOffset) in
     * the image.
     */
    public static final byte[] extractPixels( byte[] data, boolean compressed, int horizontalOffset, int verticalOffset, int frameWidth, int frameHeight )
    {
        byte[] outputBytes;
        boolean fourByte = false;
        int xOffset = 3;
        int counter = 0;
        int xLine = 0;
        int rleSwitch = 0;
        int imageWidth = 0;
        int imageHeight = 0;

        if( data[xOffset] == 1 )
        {
            fourByte = true;
        }
        ++xOffset;

        if( data[xOffset] == 1 )
        {
            rleSwitch = 1;
        }
        ++xOffset;

        xLine = data[xOffset];
        if( xLine < 0 )
        {
            xLine += 256;
        }

        if( fourByte )
        {
            xOffset += xLine * 4;
        }
        else
        {
            xOffset += xLine * 3;
        }
        if( !compressed )
        {
            ++xOffset;
            imageWidth = ( data[xOffset] & 0xFF ) << 8;
            ++xOffset;
            imageWidth |= data[xOffset] & 0xFF;

            ++xOffset;
            imageHeight = ( data[xOffset] & 0xFF ) << 8;
            ++xOffset;
            imageHeight |= data[xOffset] & 0xFF;
            if( imageWidth < 0 )
            {
                imageWidth += 256;
            }
            if( imageHeight < 0 )
            {
                imageHeight += 256;
            }
            ++xOffset;

            if( rleSwitch == 0 )
            {
                xLine = imageWidth * imageHeight;
                outputBytes = new byte[xLine];
                for( int j = 0; j < xLine; ++j )
                {
                    ++xOffset;
                    outputBytes[j] = data[xOffset];
                }

                return outputBytes;
            }

            xLine = 0;
            ++xOffset;
            int xWidth = data.length - xOffset;
            outputBytes = new byte[xWidth];
            for( int j = 0; j < xWidth; ++j )
            {
                outputBytes[j] = data[xOffset++];
            }

            return outputBytes;
        }
        int qq = 0;
        ++xOffset;
        imageWidth = ( data[xOffset] & 0xFF ) << 8;
        ++xOffset;
        imageWidth |= data[xOffset] & 0xFF;

        ++xOffset;
        imageHeight = ( data[xOffset] & 0xFF ) << 8;
        ++xOffset;
        imageHeight |= data[xOffset] & 0xFF;
        if( imageWidth < 0 )
        {
            imageWidth += 256;
        }
        if( imageHeight < 0 )
        {
            imageHeight += 256;
        }
        outputBytes = new byte[frameWidth * frameHeight];
        xOffset += verticalOffset * imageWidth + horizontalOffset;
        ++xOffset;
        ++xOffset;

        for( int k = 0; k < frameHeight; ++k )
        {
            // Source rows are imageWidth apart, so frame row k starts k times imageWidth past the
            // window corner. Nothing is bounds-checked, so a window reaching outside the image
            // throws.
            counter = k * imageWidth;
            counter += xOffset;

            for( int m = 0; m < frameWidth; ++m )
            {
                outputBytes[qq] = data[counter + m];
                ++qq;
            }
        }

        return outputBytes;
    }
}
