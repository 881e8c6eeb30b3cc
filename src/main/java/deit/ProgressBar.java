/*
 * Draws a horizontal progress bar for value within min..max in one of four styles chosen by style.
 * Only styles 1 and 3 clamp value into the range, and they write the clamped value back into the
 * public field.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends BaseDrawable
{
    public int min = 0;
    public int max = 100; 
    public int value = 0;
    
    public int borderColor = 0xFFFFFF;
    public int fillColor = 0xD0D0FF;
    public int backColor = 0xFFFFFF;
    
    // стиль отрисовки: 0..3, см. paint()
    private byte style = 2;

    private boolean initialized = false;
    

    public ProgressBar()
    {
    }

    public ProgressBar( int x, int y, int width, int height, byte style, int minValue, int maxValue, int value )
    {
        this.style = style;
        setPosition( x, y );
        this.width = width;
        this.height = height;
        
        this.min = minValue;
        this.max = maxValue;
        this.value = value;
    }
    
    public final void paint(Graphics g)
    {
        // An invisible bar is still drawn; only a console message notes the call.
        if ( !super.visible )
        {
            System.out.println( "ProgressBar paintPre with bVisible == false" );
        }
        
        // Bars lying wholly off screen are skipped.
        if (x + width < 0 || x > DrawUtil.screenWidth || y + height < 0 || y > DrawUtil.screenHeight)
        {
            return;
        }
        // Resets the clip to the full screen, so an earlier clip cannot hide the bar.
        g.setClip( 0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight );
        
        
        int fillWidth = 0;
        
        switch ( style )
        {
            case 0: // одноцветный
                // The fill scales value's offset across the full width. For example, width 100,
                // min 0, max 50 and value 25 give 50 pixels.
                fillWidth = width * ( value - min ) / ( max - min );
                g.setColor( backColor );
                g.fillRect( x, y, width, height );
                g.setColor( fillColor );
                g.fillRect( x, y, fillWidth, height );
                break;
                
            case 1: // рамка из линий
                g.setColor( borderColor );
                // Each line stops one pixel short of the corners, so the corners stay undrawn.
                g.drawLine( x + 1, y, x + width - 1, y );   //верхняя граница
                g.drawLine( x + 1, y + height, x + width - 1, y + height );  //нижняя граница
                g.drawLine( x, y + 1, x, y + height - 1 ); //левая граница
                g.drawLine( x + width, y + 1, x + width, y + height - 1 );  //правая граница
                
                g.setColor( backColor );
                g.fillRect( x + 1, y + 1, width - 1, height - 1 ); 
                
                if ( value <= min ) value = min;
                if ( value >= max ) value = max;
                
                // A zero range divides by 1 instead. For example, width 101, min 0, max 200 and
                // value 50 give 100*50/200 = 25 pixels.
                fillWidth = ( width - 1 ) * ( value - min ) / ( ( max - min == 0 ) ? 1 : ( max - min ) );
                
                g.setColor( fillColor );
                g.fillRect( x + 1, y + 1, fillWidth, height - 1 );
                break;
                
            case 2: // прямоугольная рамка
                g.setColor( borderColor );
                // drawRect outlines width+1 by height+1 pixels, and the fill sits inside it with a
                // one-pixel gap.
                g.drawRect( x, y, width, height );
                
                // This style does not clamp value. For example, width 103, range 0..100 and value
                // 40 give 100*40/100 = 40 pixels.
                fillWidth = ( width - 3 ) * ( value - min ) / ( ( max - min == 0 ) ? 1 : ( max - min ) );
                
                g.setColor( fillColor );
                g.fillRect( x + 2, y + 2, fillWidth, height - 3 );
                break;

            case 3: // только заливка
                if ( value <= min ) value = min;
                if ( value >= max ) value = max;

                // Uses the same clamped formula as style 1, but with no border or background and
                // starting at x, y.
                fillWidth = ( width - 1 ) * ( value - min ) / ( ( max - min == 0 ) ? 1 : ( max - min ) );

                g.setColor( fillColor );
                g.fillRect( x, y, fillWidth, height );
                break;
        }
    }
}
